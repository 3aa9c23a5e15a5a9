/*
 * Stand-in for the Getui push SDK's long-running connection service (com.igexin.sdk.PushService),
 * which an app subclasses and names in PushManager.initialize. Here it keeps no connection: it
 * starts, does nothing and stays idle.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
