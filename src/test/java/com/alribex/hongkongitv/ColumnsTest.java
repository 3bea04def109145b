/*
 * Checks how the news, recommendation and columns screens build their tabs and grid from the
 * columns request, and how they fall back to cached columns or to an error layout when the backend
 * is stopped or answers with an error. Each test begins with TestSupport.reset, launches
 * MainActivity, switches bottom navigation items with select and reads fragments through their
 * static getInstance accessors. The cache cases depend on an earlier launch in the same test
 * having loaded the columns before the server stops. US holds the five column names in order, and
 * every tab and grid check compares against it.
 */
package com.alribex.hongkongitv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.CookieDbUtil;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.view.fragment.ColumnFragment;
import com.alribex.hongkongitv.view.fragment.ContentFragment;
import com.alribex.hongkongitv.view.fragment.NewsFragment;
import com.alribex.hongkongitv.view.fragment.RecommendationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.ApiServer;

/** The news and recommendation tabs and the columns grid, and their cache fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ColumnsTest {
    /**
     * Expected column titles in order; its length, five, is the count every tab and grid check
     * expects.
     */
    private static final String[] US = {"要聞", "財經", "娛樂", "體育", "科技"};

    /**
     * Builds MainActivity directly instead of through TestSupport.launch and returns only the
     * activity.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertTabs(TabLayout tabs) {
        assertEquals(US.length, tabs.getTabCount());
        for (int i = 0; i < US.length; i++) {
            assertEquals(US[i], tabs.getTabAt(i).getText().toString());
        }
    }

    /**
     * executePendingTransactions attaches the chosen fragment now, so its view can be read right
     * away.
     */
    private static void select(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private static View error(Fragment fragment) {
        return fragment.getView().findViewById(R.id.error_web);
    }

    @Test
    public void newsTabsOnePerColumnAndSelectingOneReloadsItsPage() throws Exception {
        TestSupport.reset();
        TestSupport.launch();
        final NewsFragment news = NewsFragment.getInstance();
        assertTabs(news.tabLayout);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) news.viewPager.getAdapter();
        // Every page is expected to load the same asset page; the column is chosen through Base's
        // cid, not the URL.
        for (int i = 0; i < 5; i++) {
            ContentFragment page = (ContentFragment) adapter.getItem(i);
            assertEquals("file:///android_asset/index.html", page.getArguments().getString("url"));
        }
        // Before its tab is selected, page 1's last load is the JavaScript call.
        WebView webView = (WebView) adapter.getItem(1).getView().findViewById(R.id.webview);
        assertEquals("javascript:get_interface()", shadowOf(webView).getLastLoadedUrl());
        // Selecting the second tab is expected to set cid to 2 and reload the asset page.
        news.tabLayout.getTabAt(1).select();
        assertEquals(2, Base.getInstance().getCid());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void recommendationTabsFromTheColumnsTheNewsTabCached() throws Exception {
        TestSupport.reset();
        MainActivity activity = TestSupport.launch().get();
        // Stopped after the news tab has loaded, so the recommendation tabs can only come from the
        // cache, and the error layout stays hidden.
        TestSupport.stopServer();
        select(activity, R.id.action_recommendation);
        assertTabs(RecommendationFragment.getInstance().tabLayout);
        assertEquals(View.GONE, error(RecommendationFragment.getInstance()).getVisibility());
    }

    @Test
    public void recommendationTabsFromTheRequestWhenNothingIsCached() throws Exception {
        TestSupport.reset();
        // Stopped before the first launch, so nothing is cached and the news request fails.
        TestSupport.stopServer();
        MainActivity activity = launch();
        // Reset again between the failed launch and the switch; the test then expects the error
        // layout at first and the five tabs once the recommendation request replies.
        TestSupport.reset();
        select(activity, R.id.action_recommendation);
        final RecommendationFragment recommendation = RecommendationFragment.getInstance();
        assertEquals(View.VISIBLE, error(recommendation).getVisibility());
        TestSupport.waitUntil(() -> recommendation.tabLayout.getTabCount() == 5);
        assertTabs(recommendation.tabLayout);
        assertEquals(View.GONE, error(recommendation).getVisibility());
    }

    @Test
    public void columnsGridFourWideFromTheCache() throws Exception {
        TestSupport.reset();
        MainActivity activity = TestSupport.launch().get();
        select(activity, R.id.action_column);
        RecyclerView grid = (RecyclerView) ColumnFragment.getInstance().getView().findViewById(R.id.column_recyler);
        // Wait for five bound cells; a span count of 4 lays them out as one row of four and one of
        // one.
        TestSupport.waitUntil(() -> grid.getChildCount() == 5);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < 5; i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(US[i], ((TextView) cell.findViewById(R.id.column_name)).getText().toString());
        }
    }

    @Test
    public void serverDownOrAnErrorStatusShowsTheCachedColumns() throws Exception {
        // Three launches: the first fills the cache, the second has the server stopped, and the
        // third gets HTTP 200 whose body carries status 500; both failures should still show the
        // cached tabs.
        TestSupport.reset();
        TestSupport.launch();
        TestSupport.reset();
        TestSupport.stopServer();
        TestSupport.launch();
        assertTabs(NewsFragment.getInstance().tabLayout);

        TestSupport.reset();
        TestSupport.answer(200, "{\"status\":500,\"info\":\"busy\"}");
        TestSupport.launch();
        NewsFragment news = NewsFragment.getInstance();
        assertTabs(news.tabLayout);
        // Clears the log so only cache reads after the reattach count.
        ShadowLog.reset();
        // Detaching and reattaching recreates the fragment's view, which sends the columns request
        // again.
        news.getFragmentManager().beginTransaction().detach(news).commitNow();
        news.getFragmentManager().beginTransaction().attach(news).commitNow();
        // Base logs each cache read: the columns request has fallen back to the cache again
        TestSupport.waitUntil(() -> !ShadowLog.getLogsForTag("基类").isEmpty());
        assertTabs(news.tabLayout);
    }

    @Test
    public void repliesThatArriveAfterTheTabsAreGoneChangeNoView() throws Exception {
        TestSupport.reset();
        TestSupport.stopServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NewsFragment news = NewsFragment.getInstance();
        // With the server down and no cache, the news tab ends on its error layout.
        TestSupport.waitUntil(() -> error(news).getVisibility() == View.VISIBLE);
        TestSupport.reset();
        // holding the backend's lock holds its replies until the screen is gone
        synchronized (ApiServer.class) {
            select(controller.get(), R.id.action_recommendation);
            controller.pause().stop().destroy();
        }
        // Points HttpUtil at the columns request so getUrl gives the key its reply is stored
        // under; waiting for that entry shows the late reply was still handled after the activity
        // was destroyed.
        HttpUtil.setMethod("api.php?mod=index&extra=cat&lang=us");
        TestSupport.waitUntil(() -> CookieDbUtil.getInstance().queryCookieBy(HttpUtil.getUrl()) != null);

        NewsFragment again;
        // Second round: the new activity is destroyed while its reply is held; the fragment's list
        // must still fill to five without any view being touched.
        synchronized (ApiServer.class) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            again = NewsFragment.getInstance();
            controller.pause().stop().destroy();
        }
        TestSupport.waitUntil(() -> again.list.size() == 5);
    }

    @Test
    public void withNoCacheAndServerDownTheErrorLayoutsRetryOnATap() throws Exception {
        TestSupport.reset();
        TestSupport.stopServer();
        MainActivity activity = launch();
        final NewsFragment news = NewsFragment.getInstance();
        // Only once the news error layout is up does the test switch to the columns item, whose
        // request has failed the same way.
        TestSupport.waitUntil(() -> error(news).getVisibility() == View.VISIBLE);
        select(activity, R.id.action_column);
        ColumnFragment column = ColumnFragment.getInstance();
        assertEquals(View.VISIBLE, error(column).getVisibility());
        // One request gets HTTP 500 with an empty body; tapping the error layout retries, and the
        // wait ends once that single answer has been used.
        TestSupport.answer(500, "");
        error(column).performClick();
        TestSupport.waitUntil(() -> TestSupport.answered == 1);

        // Reset so the next retries get real replies.
        TestSupport.reset();
        error(news).performClick();
        TestSupport.waitUntil(() -> news.tabLayout.getTabCount() == 5);
        assertTabs(news.tabLayout);
        assertEquals(View.GONE, error(news).getVisibility());
        error(column).performClick();
        RecyclerView grid = (RecyclerView) column.getView().findViewById(R.id.column_recyler);
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, error(column).getVisibility());
        // After a successful retry the grid is shown and the error layout hidden.
        assertEquals(View.VISIBLE, grid.getVisibility());
    }
}
