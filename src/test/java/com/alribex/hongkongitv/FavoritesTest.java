/*
 * Checks the demo user's favourites list: its first page of ten rows, opening a row's news,
 * cancelling a row, loading the next page on scroll, and the month groups drawn by the list's item
 * decoration. open reaches FavoritesActivity through the "my" tab the way a user would, while the
 * offline test also builds FavoritesActivity directly. That test expects the cached ten rows with
 * the server stopped, after an error answer and after a reset with another uid, and no extra rows
 * when the next page fails.
 */
package com.alribex.hongkongitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alribex.hongkongitv.interfaces.IFavorites;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.view.activity.DetailActivity;
import com.alribex.hongkongitv.view.activity.FavoritesActivity;
import com.alribex.hongkongitv.view.fragment.MyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The demo user's favourites, paged and grouped by month, and their cache fallback. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /** Signed in as the demo user (uid 1), opens favourites from the "my" tab once it has loaded. */
    private static RecyclerView open() throws Exception {
        // The uid is set before launch so the "my" tab loads the demo profile.
        Base.getInstance().setUid(1);
        MainActivity main = TestSupport.launch().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my);
        main.getSupportFragmentManager().executePendingTransactions();
        final View my = MyFragment.getInstance().getView();
        // Waiting for the name "demo" shows the profile has loaded before the favourites row is
        // tapped.
        TestSupport.waitUntil(() -> "demo".equals(((TextView) my.findViewById(R.id.text_name)).getText().toString()));
        my.findViewById(R.id.my_favorite_layout).performClick();
        // The start is only recorded, so the activity is built from the intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return list(Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get());
    }

    private static RecyclerView list(FavoritesActivity activity) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.favorites_recycler);
        // The first load is expected to give exactly ten rows.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        return list;
    }

    /** Each row's month title is its own date's month, each month's first row starts a group, and news 1 is gone. */
    private static void assertRows(RecyclerView list) {
        // The first item decoration is the one that groups rows by month.
        IFavorites groups = (IFavorites) list.getItemDecorationAt(0);
        // Starting from an empty month makes row 0 always begin a group.
        String previous = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scroll and idle so row i has a bound view holder before it is read.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertNotEquals("要聞新聞 1", ((TextView) row.findViewById(R.id.favorites_content)).getText().toString());
            // Characters 5 and 6 of the date text are the month in a yyyy-MM-dd date; adding 月
            // gives the title the decoration should report.
            String month = ((TextView) row.findViewById(R.id.favorites_date)).getText().toString().substring(5, 7) + "月";
            assertEquals(month, groups.getGroupTitle(i));
            // A row starts a group exactly when its month differs from the previous row's.
            assertEquals(!month.equals(previous), groups.isFirstPosition(i));
            previous = month;
        }
    }

    @Test
    public void favouritesPageOpenTheirNewsAndCancelKeepingTheMonthGroups() throws Exception {
        TestSupport.reset();
        final RecyclerView list = open();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf((FavoritesActivity) list.getContext()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 0 is news 1, so the detail intent carries its id and title.
        assertEquals(1, detail.getIntExtra("nid", 0));
        assertEquals("要聞新聞 1", detail.getStringExtra("title"));

        // Cancelling row 0 should drop the count from ten to nine and remove news 1.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ibt_cancel).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 9);
        assertRows(list);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling smoothly to the last of the nine rows, over two idle seconds, is what loads
        // the next page.
        list.smoothScrollToPosition(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() > 9);
        assertRows(list);
    }

    @Test
    public void offlineOrAnErrorStatusShowsTheCachedFavouritesOnceWithNoNextPage() throws Exception {
        TestSupport.reset();
        RecyclerView shown = open();
        TestSupport.stopServer();
        // Scrolling to the end with the server stopped makes the next-page request fail, which the
        // activity logs as onFailure.
        shown.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("FavoritesActivity").stream().anyMatch(l -> l.msg.startsWith("onFailure")));
        // Still ten: a failed next page adds nothing, and the cached rows are not appended again.
        assertEquals(10, shown.getAdapter().getItemCount());
        // A new activity with the server still down must show the cached ten rows.
        list(Robolectric.buildActivity(FavoritesActivity.class).setup().get());
        // Same for an HTTP 500 answer with an empty body.
        TestSupport.answer(500, "");
        list(Robolectric.buildActivity(FavoritesActivity.class).setup().get());
        TestSupport.reset();
        // After a reset, another uid must also end with ten rows.
        Base.getInstance().setUid(99);
        list(Robolectric.buildActivity(FavoritesActivity.class).setup().get());
    }
}
