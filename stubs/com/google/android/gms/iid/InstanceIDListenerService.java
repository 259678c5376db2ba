/*
 * Stand-in for Google Play services' InstanceIDListenerService (com.google.android.gms.iid), written
 * for this project: part of the push stand-in. A plain Service: starting it with the action
 * "com.google.android.gms.iid.InstanceID" (the one its manifest entry listens to) calls
 * onTokenRefresh, which the app overrides.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
