/*
 * Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), written for
 * this project: part of the push stand-in (no Google service is used). A plain Service: starting it
 * with an intent delivers one push, the intent's extras, to onMessageReceived, which the app
 * overrides; the extra "from" (the sender) is passed apart from the data, as GCM does.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
