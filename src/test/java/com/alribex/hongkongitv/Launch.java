/*
 * Launches the app against the backend started by TestSupport.reset, waits for the news tabs,
 * prints the bottom-navigation labels and the news tab titles, then draws the window into
 * target/screen.png. NATIVE graphics mode makes the drawing produce real pixels. The qualifiers
 * fix the display at 360 by 640 dp at xhdpi, twice the baseline density, which is 720 by 1280
 * pixels.
 */
package com.alribex.hongkongitv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.View;

import com.alribex.hongkongitv.view.fragment.NewsFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part. Starts the stand-in backend, launches MainActivity, waits for
 * the columns, prints what the screen shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        TestSupport.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This continues once at least one tab exists, which is sooner than TestSupport.launch,
        // which waits for five.
        TestSupport.waitUntil(() -> NewsFragment.getInstance().tabLayout.getTabCount() > 0);

        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        StringBuilder labels = new StringBuilder("Bottom navigation:");
        for (int i = 0; i < menu.size(); i++) {
            labels.append(' ').append(menu.getItem(i).getTitle());
        }
        System.out.println(labels);
        TabLayout tabs = NewsFragment.getInstance().tabLayout;
        StringBuilder titles = new StringBuilder("News tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(' ').append(tabs.getTabAt(i).getText());
        }
        System.out.println(titles);

        View root = activity.getWindow().getDecorView();
        // setup() has already laid the window out, so the decor view has a size here; createBitmap
        // throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
