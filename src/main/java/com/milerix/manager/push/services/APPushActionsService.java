package com.milerix.manager.push.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.milerix.manager.push.APPushManager;

/**
 * Receives the tap and the dismissal of a push notification and hands each to
 * APPushManager.processPushActions. A host app declares it in its manifest.
 */
public class APPushActionsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            APPushManager.processPushActions(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
