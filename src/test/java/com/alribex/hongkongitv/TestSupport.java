package com.alribex.hongkongitv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.CookieDbUtil;
import com.alribex.hongkongitv.util.RxBus;
import com.alribex.hongkongitv.view.base.ActivityCollector;
import com.alribex.hongkongitv.view.fragment.ColumnFragment;
import com.alribex.hongkongitv.view.fragment.MyFragment;
import com.alribex.hongkongitv.view.fragment.NewsFragment;
import com.alribex.hongkongitv.view.fragment.RecommendationFragment;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/**
 * Shared by the tests: the stand-in backend on the app's port, and waiting for the app's
 * asynchronous work on Robolectric's paused main looper.
 */
public final class TestSupport {
    private static HttpServer server;
    private static boolean replaced;
    /** Calls that the replacement from answer() has answered. */
    public static volatile int answered;

    /**
     * Starts the stand-in backend (once) with its seed data, and drops the app's singletons that
     * an earlier test in this JVM left behind.
     */
    public static void reset() throws Exception {
        ApiServer.reset();
        if (replaced) {
            stopServer();
        }
        if (server == null) {
            server = ApiServer.start(8765);
        }
        for (Class<?> type : new Class<?>[]{NewsFragment.class, RecommendationFragment.class,
                ColumnFragment.class, MyFragment.class, RxBus.class, Base.class, CookieDbUtil.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field activities = ActivityCollector.class.getDeclaredField("activities");
        activities.setAccessible(true);
        ((List<?>) activities.get(null)).clear();
    }

    /** Launches the app and waits until the news tabs show the five columns. */
    public static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> NewsFragment.getInstance().tabLayout.getTabCount() == 5);
        return controller;
    }

    /** Takes the backend down, so calls fail as with no server. */
    public static void stopServer() {
        server.stop(0);
        server = null;
        replaced = false;
    }

    /** Takes the backend down and answers every call with this HTTP status and body ("" for none). */
    public static void answer(int status, String body) throws Exception {
        if (server != null) {
            stopServer();
        }
        answered = 0;
        server = HttpServer.create(new InetSocketAddress(8765), 0);
        server.createContext("/", x -> {
            byte[] bytes = body.getBytes("UTF-8");
            x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
            answered++;
        });
        server.start();
        replaced = true;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
