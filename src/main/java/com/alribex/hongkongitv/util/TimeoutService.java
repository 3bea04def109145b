/*
 * When started with the action extra "timeout", finishes every activity tracked by
 * ActivityCollector. It stops itself after every start, whatever the action.
 */
package com.alribex.hongkongitv.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alribex.hongkongitv.view.base.ActivityCollector;

/**
 * Started by the background timeout alarm: closes every activity.
 */
public class TimeoutService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The constant comes first, so a missing extra compares false instead of throwing.
        if ("timeout".equals(intent.getStringExtra("action"))) {
            ActivityCollector.finishAll();
        }
        stopSelf();
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }
}
