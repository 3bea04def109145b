// Stand-in for the push SDK's in-app view: shows a message as a dialog on an activity.
package com.mob.elp.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mob.elp.PushMessage;
import com.mob.elp.d.e;

import java.util.Collections;

public class a {
    private static final a instance = new a();
    private Dialog dialog;

    public static a b() {
        return instance;
    }

    public Dialog a() {
        return dialog;
    }

    public void a(final Activity activity, final PushMessage message, String workId) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout images = new LinearLayout(activity);
                for (String url : message.unfold.showType == 1 ? message.unfold.images : Collections.singletonList(message.unfold.image)) {
                    Bitmap bitmap = e.get(url);
                    if (bitmap != null) {
                        ImageView image = new ImageView(activity);
                        image.setImageBitmap(bitmap);
                        images.addView(image);
                    }
                }
                dialog = new AlertDialog.Builder(activity).setTitle(message.title).setMessage(message.content)
                        .setView(images).show();
            }
        });
    }
}
