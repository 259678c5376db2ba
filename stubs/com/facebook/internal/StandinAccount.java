/*
 * Facebook sign-in stand-in written for this project (no Facebook service is used). LoginManager
 * signs in one stand-in account, AccessToken keeps it and GraphRequest.newMeRequest answers its
 * profile. The account is set with Java system properties, each with a default:
 *   facebook.standin.id (100000000000001), facebook.standin.first_name (Alex),
 *   facebook.standin.last_name (Morgan), facebook.standin.gender (male; empty leaves the field out),
 *   facebook.standin.silhouette (false: the account has a profile picture),
 *   facebook.standin.cancel (false; true makes the login end as cancelled by the user).
 * The access token is "fbstandin.<id>.<random hex>", a new one for each login.
 */
package com.facebook.internal;

import java.util.UUID;

public final class StandinAccount {

    private StandinAccount() {
    }

    public static String id() {
        return System.getProperty("facebook.standin.id", "100000000000001");
    }

    public static String firstName() {
        return System.getProperty("facebook.standin.first_name", "Alex");
    }

    public static String lastName() {
        return System.getProperty("facebook.standin.last_name", "Morgan");
    }

    public static String gender() {
        return System.getProperty("facebook.standin.gender", "male");
    }

    public static boolean isSilhouette() {
        return Boolean.parseBoolean(System.getProperty("facebook.standin.silhouette", "false"));
    }

    public static boolean cancelsLogin() {
        return Boolean.getBoolean("facebook.standin.cancel");
    }

    public static String newToken(String id) {
        return "fbstandin." + id + "." + UUID.randomUUID().toString().replace("-", "");
    }
}
