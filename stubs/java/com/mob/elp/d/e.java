// Stand-in for the push SDK's image loader: loads image urls at a size into a memory cache, then calls back.
package com.mob.elp.d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class e {
    private static final ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();

    public static Bitmap get(String url) {
        return url == null ? null : cache.get(url);
    }

    /** Loads on the calling thread, which is the SDK's executor, and throws if an image fails. */
    public void a(ArrayList<String> urls, int width, int height, Runnable callback) throws Exception {
        for (String url : urls) {
            InputStream in = new URL(url).openStream();
            try {
                cache.put(url, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), width, height, true));
            } finally {
                in.close();
            }
        }
        callback.run();
    }
}
