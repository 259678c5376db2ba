/*
 * Stand-in for Google Play services' InstanceID (com.google.android.gms.iid), written for this
 * project: part of the push stand-in (no Google service is used). getToken gives this install's
 * push token for a sender and scope: a random UUID made on first use and kept in the app's
 * SharedPreferences, so the same install keeps the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.standin";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).apply();
            }
            return token;
        }
    }
}
