/*
 * Turns the system screen-on and screen-off broadcasts into calls on one listener. Separately, it
 * checks this process's importance to tell whether the app has left the foreground.
 * requestScreenStateUpdate sets the listener and registers the receiver. stopScreenStateUpdate
 * only unregisters it, so it has to follow a request.
 */
package com.alribex.hongkongitv.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports screen on/off and tells whether this app has left the foreground.
 */
public class ScreenObserver {
    private Context mContext;
    private ScreenStateListener mListener;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mListener.onScreenOff();
            }
        }
    };

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }

    public ScreenObserver(Context context) {
        mContext = context;
    }

    /**
     * A later call replaces the listener used by the shared receiver.
     */
    public void requestScreenStateUpdate(ScreenStateListener listener) {
        mListener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, filter);
    }

    public void stopScreenStateUpdate() {
        // Without an earlier request, Context.unregisterReceiver throws IllegalArgumentException.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * True when this process is no longer the foreground one.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        // getMyMemoryState fills this object for the calling process. Any importance other than
        // foreground, such as visible or service, counts as background.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
