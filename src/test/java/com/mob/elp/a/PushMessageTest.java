/*
 * Checks how b.b() handles pushed Bundles. Type-1 messages become a dialog on the resumed
 * activity, or wait in b_3 until a resume when no activity is resumed or a dialog already shows.
 * Type-2 messages reach registered listeners only on the next resume. Images load at a size set by
 * showType. Each test hands messages in and calls settle() before asserting.
 */
package com.mob.elp.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.mob.MobSDK;
import com.mob.elp.MobELP;
import com.mob.elp.PushMessage;
import com.mob.elp.d.e;
import com.mob.tools.utils.ActivityTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PushMessageTest {
    private ActivityController<Activity> controller;
    private final ArrayList<String> received = new ArrayList<String>();

    @Before
    public void setUp() {
        MobSDK.init(RuntimeEnvironment.getApplication());
        ActivityTracker.addTracker(b.b());
        // Clears what earlier tests left parked, so no old message is shown or delivered on this
        // test's resume.
        b.b().b_3.clear();
        b.b().c.clear();
        b.b().d_2.clear();
    }

    @After
    public void tearDown() {
        // Pausing leaves no resumed activity. Dismissing the dialog keeps a showing one from
        // parking the next test's type-1 messages.
        if (controller != null) {
            controller.pause();
        }
        Dialog dialog = com.mob.elp.b.a.b().a();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * No content is set. The title is "title " plus the workId, e.g. title w1, which the
     * assertions match.
     */
    private static Bundle bundle(int msgType, String workId, int showType) {
        Bundle msg = new Bundle();
        msg.putInt("msgType", msgType);
        msg.putString("workId", workId);
        msg.putString("title", "title " + workId);
        msg.putInt("showType", showType);
        return msg;
    }

    /** Idles the main looper until the SDK's executor has been idle for five checks in a row. */
    private static void settle() throws InterruptedException {
        // For example, checks that read active, idle, idle, idle, idle, idle give counts 0, 1, 2,
        // 3, 4, 5 and stop there; any busy check resets the count. It gives up after 300 rounds of
        // at least 10 ms, about three seconds.
        for (int i = 0, idle = 0; i < 300 && idle < 5; i++) {
            Thread.sleep(10);
            idle = ((ThreadPoolExecutor) b.g).getActiveCount() == 0 ? idle + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity resume() {
        // setup() runs create, start and resume. The controller is kept so that tearDown and the
        // tests can pause it.
        controller = Robolectric.buildActivity(Activity.class).setup();
        return controller.get();
    }

    private String shownTitle() {
        Dialog dialog = com.mob.elp.b.a.b().a();
        return dialog != null && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getTitle().toString() : null;
    }

    @Test
    public void type1IsShownOnResumedActivity() throws Exception {
        Activity activity = resume();
        b.b().messageReceived(bundle(1, "w1", 0));
        settle();
        assertEquals("title w1", shownTitle());
        // The dialog's context wraps the resumed activity, so the dialog is attached to that
        // activity.
        assertSame(activity, ((ContextWrapper) com.mob.elp.b.a.b().a().getContext()).getBaseContext());
    }

    @Test
    public void type1WithoutActivityIsParkedTillResume() throws Exception {
        b.b().messageReceived(bundle(1, "w1", 0));
        settle();
        assertNull(shownTitle());
        assertTrue(b.b().b_3.containsKey("w1"));
        resume();
        settle();
        assertEquals("title w1", shownTitle());
    }

    @Test
    public void type1WhileDialogShowsIsParkedTillResume() throws Exception {
        resume();
        b.b().messageReceived(bundle(1, "w1", 0));
        settle();
        b.b().messageReceived(bundle(1, "w2", 0));
        settle();
        assertEquals("title w1", shownTitle());
        // The dialog is dismissed first, because a showing dialog parks new type-1 messages
        // instead of showing them.
        com.mob.elp.b.a.b().a().dismiss();
        controller.pause().resume();
        settle();
        assertEquals("title w2", shownTitle());
    }

    private void listen(String id) {
        b.b().a(id, new MobELP.PushMessageListener() {
            public void messageReceived(PushMessage message) {
                received.add(message.title);
            }
        });
    }

    @Test
    public void type2ReachesListenersOnNextResume() throws Exception {
        listen("x");
        b.b().messageReceived(bundle(2, "w1", 0));
        settle();
        assertTrue(received.isEmpty());
        resume();
        settle();
        assertEquals("[title w1]", received.toString());
    }

    @Test
    public void nullListenerUnregisters() throws Exception {
        listen("x");
        // A null listener under the same id removes the registration made by listen.
        b.b().a("x", (MobELP.PushMessageListener) null);
        b.b().messageReceived(bundle(2, "w1", 0));
        settle();
        resume();
        settle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void imagesAreLoadedAtTheShowTypeSize() throws Exception {
        // Expected width and height for showType 1 to 4. For example, showType 2 is checked
        // against sizes[1], 954 by 270, even though every source image is 50 by 50.
        int[][] sizes = {{229, 180}, {954, 270}, {180, 180}, {1044, 300}};
        for (int type = 1; type <= 4; type++) {
            File png = File.createTempFile("push", ".png");
            png.deleteOnExit();
            ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", png);
            String url = png.toURI().toString();
            Bundle msg = bundle(1, "w" + type, type);
            // showType 1 reads its URL from the images list; the other types read the single image
            // field.
            if (type == 1) {
                ArrayList<String> images = new ArrayList<String>();
                images.add(url);
                msg.putStringArrayList("images", images);
            } else {
                msg.putString("image", url);
            }
            b.b().messageReceived(msg);
            settle();
            Bitmap bitmap = e.get(url);
            assertEquals(sizes[type - 1][0], bitmap.getWidth());
            assertEquals(sizes[type - 1][1], bitmap.getHeight());
        }
    }
}
