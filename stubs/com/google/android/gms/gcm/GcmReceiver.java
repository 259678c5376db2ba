/*
 * Stand-in for Google Play services' GcmReceiver (com.google.android.gms.gcm), written for this
 * project: part of the push stand-in. The manifest registers it for
 * "com.google.android.c2dm.intent.RECEIVE"; it passes each such broadcast on to the app's own
 * service for that action (a GcmListenerService), which hands the extras to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
}
