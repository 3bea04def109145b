/*
 * Checks the state MainActivity starts in: four bottom-navigation items with the news and my
 * labels at the two ends, the news fragment visible, and its first tab titled from the backend's
 * first column.
 */
package com.alribex.hongkongitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import com.alribex.hongkongitv.view.fragment.NewsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithFourLabelledItemsAndTheNewsTab() throws Exception {
        TestSupport.reset();
        MainActivity activity = TestSupport.launch().get();
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        assertEquals(4, menu.size());
        // Titles are compared with the string resources, so the test holds under whatever locale
        // the resources resolve to.
        assertEquals(activity.getString(R.string.news), menu.getItem(0).getTitle().toString());
        assertEquals(activity.getString(R.string.my), menu.getItem(3).getTitle().toString());
        assertTrue(NewsFragment.getInstance().isVisible());
        assertEquals("要聞", NewsFragment.getInstance().tabLayout.getTabAt(0).getText().toString());
    }
}
