/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook), written for this project: part of the
 * sign-in stand-in (see com.facebook.internal.StandinAccount). The current token is the one the last
 * successful login set, until LoginManager.logOut; like the real one it is kept in the app's
 * SharedPreferences (under the context given to FacebookSdk.sdkInitialize), so it outlives a restart.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {

    private static final String PREFS = "com.facebook.standin.AccessToken";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        if (prefs == null || prefs.getString(KEY_TOKEN, null) == null) {
            return null;
        }
        return new AccessToken(prefs.getString(KEY_TOKEN, null), prefs.getString(KEY_USER_ID, null));
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        if (accessToken == null) {
            prefs.edit().clear().apply();
        } else {
            prefs.edit().putString(KEY_TOKEN, accessToken.token).putString(KEY_USER_ID, accessToken.userId).apply();
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    private static SharedPreferences prefs() {
        Context context = FacebookSdk.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
