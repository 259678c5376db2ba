/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook), written for this project: part of the
 * sign-in stand-in (see com.facebook.internal.StandinAccount). It only keeps the application
 * context the app initializes it with; the signed-in token is stored under that context.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.d(TAG, "sdkInitialize (sign-in stand-in)");
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
