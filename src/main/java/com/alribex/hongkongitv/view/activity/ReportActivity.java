/*
 * Shows the bundled report page from the app's assets in a WebView. It exposes a WebService
 * object, built with this activity, the WebView and the commentId from the intent, to the page's
 * JavaScript under the name "param". JavaScript is switched off while the screen is paused and on
 * again on resume.
 */
package com.alribex.hongkongitv.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.bean.WebService;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.view.base.BaseActivity;

/**
 * 举报界面
 */
public class ReportActivity extends BaseActivity {
    private String TAG = "ReportActivity";
    private WebView webView;
    /**
     * A file URL into the APK's assets folder, so the page loads without a network connection.
     */
    private String url = "file:///android_asset/report.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        initView();
    }

    @Override
    public void onPause() {
        // JavaScript stays off while the screen is in the background. onResume turns it back on.
        super.onPause();
        webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void initView(){
        webView =(WebView) findViewById(R.id.report_webview);
        Log.d(TAG, "initView: url---"+url);
        // Remote WebView debugging is turned on for API levels above KitKat (19).
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d(TAG, "onReceivedError: ");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: ");
            }
        };
        //设置WebView能够执行javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
        //获取Activity传递过来的参数
        WebService service = new WebService(this,webView);
        Intent intent = getIntent();
        // Defaults to 0 when the caller gave no commentId extra.
        int commentId = intent.getIntExtra("commentId",0);
        service.setCommentId(commentId);
        // Lets the file-based page make cross-origin requests; this setting exists from API 16
        // (Jelly Bean).
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        //网络状态
        NetWorkUtil.isNetWorkConnected(InitApplication.getContext());
        //设置js调用Android的接口对象
        webView.addJavascriptInterface(service, "param");
        //调用网页中的js方法
        webView.loadUrl("javascript:get_interface()");
    }
}
