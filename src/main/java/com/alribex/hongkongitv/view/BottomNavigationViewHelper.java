/*
 * Makes a bottom navigation bar show every item's label and keeps the items from sliding sideways
 * when the selection changes.
 */
package com.alribex.hongkongitv.view;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

public class BottomNavigationViewHelper {

    /**
     * Shows every label and stops the items from shifting.
     */
    public static void removeShifMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
