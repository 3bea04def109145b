/*
 * Drives the JavaScript bridge that the bundled pages reach as `param`, calling its methods
 * directly as a page script would. Each test checks what the app then does: which activity starts
 * and with which extras, which toast shows, which views change visibility, and what the players
 * receive. Every test first calls TestSupport.reset, so the backend on port 8765 has fresh seed
 * data and the app's singletons start empty. Started activities are read back one at a time from
 * Robolectric's queue of started intents.
 */
package com.alribex.hongkongitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

import com.alribex.hongkongitv.bean.WebService;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.view.activity.DetailActivity;
import com.alribex.hongkongitv.view.activity.LoginActivity;
import com.alribex.hongkongitv.view.activity.ReportActivity;
import com.alribex.hongkongitv.view.activity.VideoActivity;
import com.alribex.hongkongitv.view.fragment.NewsFragment;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The bundled pages' bridge `param`, called as the pages call it. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * This is the port TestSupport serves the backend on, so URLs built from it reach that server.
     */
    private static final String HOST = "http://localhost:8765";

    /**
     * Returns the object the activity registered on that WebView under the JavaScript name param,
     * as read from Robolectric's shadow, or null if none was registered.
     */
    private static WebService bridge(Activity activity, int webViewId) {
        WebView webView = (WebView) activity.findViewById(webViewId);
        return (WebService) shadowOf(webView).getJavascriptInterface("param");
    }

    /**
     * Opens article 3 with video column 1003. The date is given in seconds, and the date check
     * below expects 1700000000 × 1000 = 1700000000000 ms.
     */
    private static DetailActivity detail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("nid", 3).putExtra("video_cid", 1003).putExtra("title", "要聞新聞 3")
                .putExtra("date", 1700000000L);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void newsListPageGetsItsColumnAndOpensDetails() throws Exception {
        TestSupport.reset();
        Base.getInstance().setUid(1);
        MainActivity activity = TestSupport.launch().get();
        // The second column's page is the one checked; its fragment sits at index 1 in the child
        // fragment manager.
        NewsFragment.getInstance().tabLayout.getTabAt(1).select();
        WebView webView = (WebView) NewsFragment.getInstance().getChildFragmentManager().getFragments()
                .get(1).getView().findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        WebService param = (WebService) shadowOf(webView).getJavascriptInterface("param");
        assertEquals(2, param.getCid(1));
        assertEquals("us", param.getLang());
        assertEquals(0, param.getTop());
        assertEquals(1, param.getUid());

        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the bridge call just before it.
        param.toNewsDetail(1, "要聞新聞 1", 1700000000L, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("nid", 0));
        assertEquals("要聞新聞 1", started.getStringExtra("title"));
        assertEquals(1700000000L, started.getLongExtra("date", 0));
        // Here the video cid comes first and the article id last, the reverse of toNewsDetail,
        // which leads with the id.
        param.toVideoDetail(1003, "要聞新聞 3", 1700000000L, 3);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(1003, started.getIntExtra("video_cid", 0));
        assertEquals(3, started.getIntExtra("nid", 0));
        // A banner opens DetailActivity with a url extra rather than an article id.
        param.toBanner(HOST + "/article/1.html");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HOST + "/article/1.html", started.getStringExtra("url"));
    }

    @Test
    public void detailShowsTitleAndDateAndServesItsPage() throws Exception {
        TestSupport.reset();
        DetailActivity activity = detail();
        assertEquals("要聞新聞 3", ((TextView) activity.findViewById(R.id.detail_title)).getText().toString());
        // The expected text is formatted here with the same pattern and the default time zone
        // rather than written out, so it matches on any machine's time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)),
                ((TextView) activity.findViewById(R.id.detail_date)).getText().toString());
        WebService param = bridge(activity, R.id.detail_webview);
        assertEquals(3, param.getNid());
        assertEquals(1003, param.getVideCid());

        // Hands the page's video and cover URLs to the native player, which must then be visible
        // and hold the video URL.
        param.toNewsParams(HOST + "/video/3.mp4", HOST + "/cover/3.png");
        final JzvdStd player = (JzvdStd) activity.findViewById(R.id.videoplayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(HOST + "/video/3.mp4", player.jzDataSource.getCurrentUrl().toString());
        // The cover arrives from the backend asynchronously, so the main looper runs until the
        // thumbnail holds a BitmapDrawable. The decoded cover must be 320 pixels wide.
        TestSupport.waitUntil(() -> player.thumbImageView.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) player.thumbImageView.getDrawable()).getBitmap().getWidth());

        param.toLogin();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // showToast takes a key, not text: commentContent selects the t_comment_content string
        // resource.
        param.showToast("commentContent");
        assertEquals(activity.getString(R.string.t_comment_content), ShadowToast.getTextOfLatestToast());
        param.toReport(2);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(2, report.getIntExtra("commentId", 0));
        param.toClosePage();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailOfflineShowsTheErrorLayoutATapRetries() throws Exception {
        TestSupport.reset();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, the activity is created showing the error layout instead of the
        // WebView.
        shadowOf(manager).setActiveNetworkInfo(null);
        DetailActivity activity = detail();
        View error = activity.findViewById(R.id.error_web);
        WebView webView = (WebView) activity.findViewById(R.id.detail_webview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // The network is restored before the click, because the tap must clear the error layout
        // and load detail.html again.
        shadowOf(manager).setActiveNetworkInfo(online);
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("file:///android_asset/detail.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aFailedImageOrScriptLeavesThePageShown() throws Exception {
        TestSupport.reset();
        TestSupport.launch();
        View news = NewsFragment.getInstance().getChildFragmentManager().getFragments().get(0).getView();
        // A request whose boolean methods all answer false, so isForMainFrame() reports a failed
        // sub-resource such as an image or script. Calling a method with any other return type on
        // it would throw a ClassCastException.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        // Checks both pages against the same failure: the news list in the first column fragment,
        // and a newly built detail activity.
        for (View page : new View[]{news, detail().getWindow().getDecorView()}) {
            WebView webView = (WebView) page.findViewById(page == news ? R.id.webview : R.id.detail_webview);
            // The error argument is null; the assertions require the page to stay visible with the
            // error layout hidden.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, image, null);
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.error_web).getVisibility());
        }
    }

    @Test
    public void reportPageGetsItsCommentAndChecksItsFields() throws Exception {
        TestSupport.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("commentId", 2);
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        WebService param = bridge(activity, R.id.report_webview);
        assertEquals(2, param.getCommentId());
        // Each key picks its own string resource, just as commentContent does on the detail page.
        param.showToast("reportType");
        assertEquals(activity.getString(R.string.t_report_type), ShadowToast.getTextOfLatestToast());
        param.showToast("reportContent");
        assertEquals(activity.getString(R.string.t_report_content), ShadowToast.getTextOfLatestToast());
        param.toClosePage();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoPlaysTheGivenUrl() throws Exception {
        TestSupport.reset();
        DetailActivity activity = detail();
        // The full-screen page gets only the video URL, passed on as the video_url extra.
        bridge(activity, R.id.detail_webview).toVideoLandPage(HOST + "/video/3.mp4");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HOST + "/video/3.mp4", started.getStringExtra("video_url"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // The player view's shadow records the path set on it, and records START once start() has
        // been called.
        ShadowVideoView view = shadowOf((PLVideoTextureView) video.findViewById(R.id.video_view));
        assertEquals(HOST + "/video/3.mp4", view.getVideoPath());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        // Opens a real connection to the backend to check that the video URL is served as
        // video/mp4.
        assertEquals("video/mp4", new URL(HOST + "/video/3.mp4").openConnection().getContentType());
    }

    @Test
    public void shareOpensTheSystemShareSheetOnce() throws Exception {
        TestSupport.reset();
        DetailActivity activity = detail();
        bridge(activity, R.id.detail_webview).toShare("要聞新聞 3", "示範內容", HOST + "/article/3.html",
                HOST + "/cover/3.png", "要聞");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("要聞新聞 3", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the content, a newline, then the article URL.
        assertEquals("示範內容\n" + HOST + "/article/3.html", send.getStringExtra(Intent.EXTRA_TEXT));
        // Null means no second activity was started, so the share sheet opened exactly once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
