/*
 * Keeps added activities in a static list so they can all be finished at once. finishAll loops
 * over a copy, so removals during the loop do not disturb it, and it skips activities already
 * finishing.
 */
package com.alribex.hongkongitv.view.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
