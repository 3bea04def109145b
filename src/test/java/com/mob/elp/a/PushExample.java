/*
 * Runs the push path end to end and prints what happens. It initialises MobSDK, registers b.b()
 * with ActivityTracker, and adds a listener under the id example. It then resumes a plain activity
 * and hands b.b() one type-1 message with an image and one type-2 message. It waits for the dialog
 * and for d_2, the map that stub a fills by workId, then pauses and resumes the activity so the
 * listener can print.
 */
package com.mob.elp.a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import com.mob.MobSDK;
import com.mob.elp.MobELP;
import com.mob.elp.PushMessage;
import com.mob.tools.utils.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The push host's part: init, a listener, a resumed activity, one message of each type. */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void run() throws Exception {
        MobSDK.init(RuntimeEnvironment.getApplication());
        ActivityTracker.addTracker(b.b());
        b.b().a("example", new MobELP.PushMessageListener() {
            public void messageReceived(PushMessage message) {
                System.out.println("listener got: " + message.title + " / " + message.content);
            }
        });
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        File png = File.createTempFile("push", ".png");
        png.deleteOnExit();
        // A 64 by 64 PNG in a temporary file, so the image URL is a file URI and needs no network.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        Bundle one = new Bundle();
        one.putInt("msgType", 1);
        one.putString("workId", "w1");
        one.putString("title", "Breaking");
        one.putString("content", "shown as a dialog");
        one.putInt("showType", 3);
        one.putString("image", png.toURI().toString());
        b.b().messageReceived(one);
        Bundle two = new Bundle();
        two.putInt("msgType", 2);
        two.putString("workId", "w2");
        two.putString("title", "Digest");
        two.putString("content", "handed to the listeners on the next resume");
        b.b().messageReceived(two);
        Dialog dialog = null;
        // At most 250 rounds of 20 ms, about five seconds, ending once a dialog is showing and d_2
        // holds a message. The sleep comes before the idle so that background work can post to the
        // main looper first.
        for (int i = 0; i < 250 && (dialog == null || !dialog.isShowing() || b.b().d_2.isEmpty()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = com.mob.elp.b.a.b().a();
        }
        System.out.println("dialog on " + controller.get() + ": " + shadowOf((AlertDialog) dialog).getTitle()
                + " / " + shadowOf((AlertDialog) dialog).getMessage() + ", showing " + dialog.isShowing());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
