/*
 * Shows one news item: a title and date from the launching intent, a WebView page (an app asset by
 * default, or an http, https or asset URL from the "url" extra), and an optional video player.
 * initView wires the WebView to a WebService bridge exposed to page scripts as "param", and swaps
 * the page for an error layout when the device is offline or the main-frame load fails. The static
 * setNewsParams reaches the current instance through static fields, so it works only after
 * initView has stored them. onPause and onResume toggle JavaScript and pause or resume the
 * WebView; onResume also reloads the page.
 */
package com.alribex.hongkongitv.view.activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.bean.WebService;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.view.base.BaseActivity;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailActivity extends BaseActivity {

    private static TextView title;
    private static TextView date;
    private String TAG = "DetailActivity";
    private RelativeLayout errorLayout;

    private static LinearLayout layout;

    private static JzvdStd jzvdStd;
    private static DetailActivity mContext;

    private WebView webView;

    /**
     * Set by a main-frame load error and read and reset by the next onPageFinished, so one failed
     * load keeps the error layout visible only until a later load finishes.
     */
    private boolean isError = false;
    private ImageView loading;
    private String url = "file:///android_asset/detail.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initView();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onPause() {
        super.onPause();
        // JavaScript is switched off while paused and back on in onResume; Jzvd.releaseAllVideos
        // stops any playing video so it does not continue behind another screen.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.onPause();
        Jzvd.releaseAllVideos();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onResume() {
        super.onResume();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.onResume();
        // Reloads on every resume, including the first one right after onCreate has already
        // started loading the page.
        webView.reload();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy and the field is then cleared.
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    private void initView() {
        errorLayout = (RelativeLayout) findViewById(R.id.error_web);

        webView = (WebView) findViewById(R.id.detail_webview);
        layout = (LinearLayout) findViewById(R.id.detail_layout);

        title = (TextView) findViewById(R.id.detail_title);
        date = (TextView) findViewById(R.id.detail_date);
        jzvdStd = (JzvdStd) findViewById(R.id.videoplayer);
        mContext = this;
        title.setText(getIntent().getStringExtra("title"));
        // the "date" extra is in seconds
        Date currentTime = new Date(getIntent().getLongExtra("date", 0) * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        date.setText(dateString);

        String extra = getIntent().getStringExtra("url");

        // Only URLs that pass isLoadableUrl replace the default asset page; a null or rejected
        // extra leaves the default in place.
        if (extra != null && isLoadableUrl(extra)) {
            url = extra;
        }
        Log.d(TAG, "initView: url---" + url);
        Log.d(TAG, "initView: extra--" + extra);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.setWebContentsDebuggingEnabled(true);
        }

        WebViewClient webViewClient = new WebViewClient() {

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts are ignored; only the page
                // itself switches the screen to the error layout.
                if (!request.isForMainFrame()) {
                    return;
                }
                isError = true;
                webView.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                Log.d(TAG, "onReceivedError: ");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On success the error layout is hidden and the page and header are shown again,
                // which covers a retry after an earlier error; on error the flag is cleared so the
                // next load starts clean.
                if (!isError) {
                    if (errorLayout.getVisibility() == View.VISIBLE) {
                        errorLayout.setVisibility(View.GONE);
                    }
                    if (webView.getVisibility() == View.GONE) {
                        webView.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.VISIBLE);
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                } else {
                    isError = false;
                    errorLayout.setVisibility(View.VISIBLE);
                }

                Log.d(TAG, "onPageFinished: ");
            }
        };
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);

        WebService webService = new WebService(this, webView);
        webService.setTop(Base.getInstance().getTop());
        // Both ids default to 0 when the intent lacks them.
        webService.setNid(getIntent().getIntExtra("nid", 0));
        webService.setVideoCid(getIntent().getIntExtra("video_cid", 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // When offline the page is not loaded at all; the error layout stays up until a tap finds
        // the network available.
        if (!NetWorkUtil.isNetWorkConnected(InitApplication.getContext())) {
            errorLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        } else {
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }

        // Registers the WebService under the script name "param" and then runs the page's
        // get_interface function through a javascript: URL.
        webView.addJavascriptInterface(webService, "param");
        webView.loadUrl("javascript:get_interface()");

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap retries only when the network is up; otherwise it does nothing and the
                // error layout stays.
                if (NetWorkUtil.isNetWorkConnected(InitApplication.getContext())) {
                    errorLayout.setVisibility(View.GONE);
                    webView.loadUrl(url);
                }
            }
        });
    }


    private static boolean isLoadableUrl(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return true;
        }
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith("/android_asset/") && !path.contains("..");
        }
        return false;
    }

    /**
     * Does nothing for a null or empty video URL. Otherwise, on the UI thread, it shows the player
     * and sets the video up with an empty title, then downloads the cover on a new thread, because
     * network reads are not done on the UI thread, and posts the bitmap back to the UI thread. If
     * the download or decoding fails, bmp stays null and the thumbnail gets a null bitmap.
     */
    public static void setNewsParams(final String mvideoUrl, final String mcoverUrl) {

        if (mvideoUrl != null && !mvideoUrl.equals("")) {

            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jzvdStd.setVisibility(View.VISIBLE);

                    jzvdStd.setUp(mvideoUrl, "");
                    // load the cover image off the UI thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bmp = null;
                            try (InputStream in = new URL(mcoverUrl).openStream()) {
                                bmp = BitmapFactory.decodeStream(in);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final Bitmap finalBmp = bmp;
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    jzvdStd.thumbImageView.setImageBitmap(finalBmp);
                                }
                            });
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // When the video player consumes the back press, for example to leave full screen, the
        // activity stays open.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

}
