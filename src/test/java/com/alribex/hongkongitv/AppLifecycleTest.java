/*
 * Drives MainActivity under Robolectric and checks what the app is expected to do at each
 * lifecycle point: a language switch saves the preference, changes the locale and restarts the
 * activity, back presses toast or finish and kill the process, backgrounding or screen-off
 * schedules a timeout alarm, and a login event rebuilds tabs. Most tests start from
 * TestSupport.reset and a fresh launch. Fragments are read through their static getInstance
 * accessors rather than through the activity. The helpers share the application context and one
 * back KeyEvent, and background() fakes the process list before the tests pause and stop the
 * activity.
 */
package com.alribex.hongkongitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.View;

import com.alribex.hongkongitv.util.RxBus;
import com.alribex.hongkongitv.util.TimeoutService;
import com.alribex.hongkongitv.view.activity.LoginActivity;
import com.alribex.hongkongitv.view.fragment.NewsFragment;
import com.alribex.hongkongitv.view.fragment.RecommendationFragment;

import java.lang.reflect.Field;
import java.util.Collections;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Language switch, double-back exit, background timeout, and the login event.
 * Process.killProcess is only recorded by ShadowProcess. MainActivity reads the JVM's own
 * System.currentTimeMillis (Robolectric fakes it only in instrumented classes, and instrumenting
 * MainActivity would need a sandbox of its own, with a second backend on the one port), so the late
 * back press moves the recorded first press 2.1 s back instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    /**
     * Application context, used for preferences, broadcasts and the ActivityManager shadow.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One ACTION_DOWN back key reused for every press; the tests dispatch it straight to the
     * activity, so no key-up is needed.
     */
    private final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Resets shared test state and returns only the set-up activity; tests that must drive the
     * lifecycle later call TestSupport.launch or buildActivity themselves to keep the controller.
     */
    private MainActivity start() throws Exception {
        TestSupport.reset();
        return TestSupport.launch().get();
    }

    /** Robolectric keeps one AlarmManager per context: the activity's is the one it sets. */
    private ShadowAlarmManager alarms(Activity activity) {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Makes the shadow ActivityManager list our own pid as IMPORTANCE_CACHED, so any check of
     * running processes sees the app as not in the foreground once pause and stop run.
     */
    private void background() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // setProcesses replaces the whole list, so this single entry is all the app can find.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void languageIconSwitchesToSimplifiedAndRestarts() throws Exception {
        TestSupport.reset();
        ActivityController<MainActivity> old = TestSupport.launch();
        MainActivity main = old.get();
        main.findViewById(R.id.language).performClick();
        // The choice must reach both the default SharedPreferences and the Tray AppPreferences
        // store, so both are checked.
        assertEquals("zh-CN", PreferenceManager.getDefaultSharedPreferences(app).getString("language", ""));
        assertEquals("zh-CN", new AppPreferences(app).getString("language", ""));
        // Reading through InitApplication's context shows the locale changed for the whole app,
        // not only for this activity.
        assertEquals("资讯", InitApplication.getContext().getString(R.string.news));
        assertTrue(main.isFinishing());
        // Robolectric only records the restart intent, so the test builds the new activity from it
        // by hand.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        BottomNavigationView nav = again.findViewById(R.id.bottom_navigation);
        assertEquals("资讯", nav.getMenu().getItem(0).getTitle().toString());
        // The tabs come from an asynchronous columns request, so poll until all five have arrived.
        TestSupport.waitUntil(() -> NewsFragment.getInstance().tabLayout.getTabCount() == 5);
        assertEquals("要闻", NewsFragment.getInstance().tabLayout.getTabAt(0).getText().toString());
        // The old activity is torn down only after the new one has loaded, as in a real restart;
        // the round trip through the bottom navigation then checks that exactly one NewsFragment
        // is attached and shown.
        old.pause().stop().destroy();
        nav.setSelectedItemId(R.id.action_recommendation);
        nav.setSelectedItemId(R.id.action_news);
        again.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NewsFragment).count());
        assertTrue(NewsFragment.getInstance().isVisible());
    }

    @Test
    public void offlineLanguageSwitchShowsTheErrorLayoutNotTheOldColumns() throws Exception {
        MainActivity main = start();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_recommendation);
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(5, RecommendationFragment.getInstance().tabLayout.getTabCount());
        // With the backend stopped, the restarted activity's columns request fails.
        TestSupport.stopServer();
        main.findViewById(R.id.language).performClick();
        Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        NewsFragment news = NewsFragment.getInstance();
        TestSupport.waitUntil(() -> news.getView().findViewById(R.id.error_web).getVisibility() == View.VISIBLE);
        // Zero tabs shows the switch did not reuse the columns loaded before it.
        assertEquals(0, news.tabLayout.getTabCount());
    }

    @Test
    public void secondBackWithinTwoSecondsFinishesEveryActivity() throws Exception {
        MainActivity main = start();
        // A second open activity lets the test check that the exit finishes every activity, not
        // only MainActivity.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first press only toasts and arms the exit window.
        main.dispatchKeyEvent(back);
        assertEquals(main.getString(R.string.t_logout_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lateSecondBackOnlyToastsAgain() throws Exception {
        MainActivity main = start();
        main.dispatchKeyEvent(back);
        // exitTime is private, so it is moved by reflection: subtracting 2100 ms makes the first
        // press look 2.1 s old, outside the two-second window.
        Field exitTime = MainActivity.class.getDeclaredField("exitTime");
        exitTime.setAccessible(true);
        exitTime.setLong(main, exitTime.getLong(main) - 2100);
        main.dispatchKeyEvent(back);
        // Two toasts, one per press: the late press starts a new window instead of exiting.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backgroundSetsTimeoutAlarmWhoseServiceFinishesEveryActivity() throws Exception {
        TestSupport.reset();
        // Built directly so the controller is kept for pause and stop.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Must run before pause and stop, which is when the app checks whether it has gone to the
        // background.
        background();
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(main).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Five minutes is 300000 ms from now; the 1000 ms tolerance covers time spent since the
        // alarm was set.
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, alarm.getTriggerAtMs(), 1000);

        // Firing sends the alarm's PendingIntent; the service start is only recorded on the
        // application shadow, so the test starts the service itself.
        alarms(main).fireAlarm(alarm);
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimeoutService.class.getName(), fired.getComponent().getClassName());
        assertEquals("timeout", fired.getStringExtra("action"));
        // create then startCommand with flags 0 and startId 1 runs the service the way the system
        // would.
        Robolectric.buildService(TimeoutService.class, fired).create().startCommand(0, 1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumingCancelsTheAlarm() throws Exception {
        TestSupport.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        background();
        controller.pause().stop();
        // Stopping while backgrounded should leave exactly one alarm, not one per call.
        assertEquals(1, alarms(controller.get()).getScheduledAlarms().size());
        // Coming back through restart and resume is expected to cancel it.
        controller.restart().resume();
        assertNull(alarms(controller.get()).peekNextScheduledAlarm());
    }

    @Test
    public void screenOffInFrontSetsTheAlarm() throws Exception {
        MainActivity main = start();
        // No alarm while the app is in front and the screen is on.
        assertNull(alarms(main).peekNextScheduledAlarm());
        // The receiver runs on the main looper, so idle it before checking; no background() call
        // here, so the screen going off alone must set the alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmManager.RTC_WAKEUP, alarms(main).peekNextScheduledAlarm().getType());
    }

    @Test
    public void loginEventRebuildsRecommendationTabsWithoutDoubling() throws Exception {
        MainActivity main = start();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_recommendation);
        TestSupport.waitUntil(() -> RecommendationFragment.getInstance().tabLayout != null
                && RecommendationFragment.getInstance().tabLayout.getTabCount() == 5);
        // Posting true on RxBus is the login event.
        RxBus.getInstance().post(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Five, not ten: the rebuild must replace the recommendation tabs rather than append to
        // them.
        assertEquals(5, RecommendationFragment.getInstance().tabLayout.getTabCount());
        assertEquals(5, NewsFragment.getInstance().tabLayout.getTabCount());
    }
}
