// Stand-in for the push SDK's activity tracker: forwards the application's activity lifecycle to a Tracker.
package com.mob.tools.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mob.MobSDK;

public class ActivityTracker {
    public interface Tracker {
        void onCreated(Activity activity, Bundle savedInstanceState);

        void onStarted(Activity activity);

        void onResumed(Activity activity);

        void onPaused(Activity activity);

        void onStopped(Activity activity);

        void onSaveInstanceState(Activity activity, Bundle outState);

        void onDestroyed(Activity activity);
    }

    public static void addTracker(final Tracker tracker) {
        ((Application) MobSDK.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                tracker.onCreated(activity, savedInstanceState);
            }

            public void onActivityStarted(Activity activity) {
                tracker.onStarted(activity);
            }

            public void onActivityResumed(Activity activity) {
                tracker.onResumed(activity);
            }

            public void onActivityPaused(Activity activity) {
                tracker.onPaused(activity);
            }

            public void onActivityStopped(Activity activity) {
                tracker.onStopped(activity);
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                tracker.onSaveInstanceState(activity, outState);
            }

            public void onActivityDestroyed(Activity activity) {
                tracker.onDestroyed(activity);
            }
        });
    }
}
