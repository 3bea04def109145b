/*
 * Shows one web page from the fragment's "url" argument in a WebView, with an error layout in its
 * place while offline or after a main-frame load error. Only a fragment created with "pos" 0 loads
 * on creation; others load when updateView is called. JavaScript is on only while the fragment is
 * resumed. A WebService object is exposed to pages as "param", and every finished page has its
 * video elements started automatically.
 */
package com.alribex.hongkongitv.view.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.bean.WebService;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.NetWorkUtil;

public class ContentFragment extends Fragment {
    private WebView webView;
    private String url;
    private final static String TAG = "ContentFragment";
    private RelativeLayout errorLayout;
    /**
     * Set by a main-frame error and reset by the next onPageFinished.
     */
    private boolean isError = false;
    /**
     * Read from the "pos" argument; getInt returns 0 when the key is absent, which makes the page
     * load immediately.
     */
    public int pos = 0;
    public static int detailNum;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        //禁用js
        webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onDestroy() {
        webView.getSettings().setJavaScriptEnabled(false);
        // The field is nulled after destroy, and updateView checks for null, so a late call does
        // nothing.
        webView.destroy();
        webView = null;
        super.onDestroy();

    }

    private void initView(View view) {
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_web);
        webView = (WebView) view.findViewById(R.id.webview);

        // Arguments must be set before the view is created; without them getArguments returns null
        // and this throws.
        url = getArguments().getString("url");
        pos = getArguments().getInt("pos");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Sub-resource failures are ignored; only an error on the page itself switches to
                // the error layout.
                if (!request.isForMainFrame()) {
                    return;
                }
                isError = true;
                webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                Log.d(TAG, "onReceivedError: ");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // onPageFinished also runs after a failed load, so the flag decides whether to
                // reveal the page or keep the error layout up.
                if (isError == false) {
                    //当且仅当加载无错误时，取消无网络图层
                    if (errorLayout.getVisibility() == View.VISIBLE) {
                        errorLayout.setVisibility(View.GONE);
                    }
                    if (webView.getVisibility() == View.GONE) {
                        webView.setVisibility(View.VISIBLE);
                    }
                } else {
                    isError = false;
                    errorLayout.setVisibility(View.VISIBLE);
                }
                //自动播放页面中的视频
                webView.loadUrl("javascript:(function() { var videos = document.getElementsByTagName('video'); for(var i=0;i<videos.length;i++){videos[i].play();}})()");
                Log.d(TAG, "onPageFinished: ");

            }
        };

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.canGoBack();
        WebService webService = new WebService(getActivity(), webView);
        webService.setTop(Base.getInstance().getTop());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);//禁止file协议页面跨域访问
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        //取出当前网络状态
        if (!NetWorkUtil.isNetWorkConnected(InitApplication.getContext())) {
            //没有网络
            errorLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            //有网络
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (pos == 0) {//pos为0时直接加载数据
                webView.loadUrl(url);
            }

        }
        // Registers WebService under the name "param" for page scripts, then calls the page's
        // get_interface function.
        webView.addJavascriptInterface(webService, "param");
        webView.loadUrl("javascript:get_interface()");
        // Lets media start without a tap, which the autoplay script run in onPageFinished relies
        // on.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //重新加载数据
                if (NetWorkUtil.isNetWorkConnected(InitApplication.getContext())) {
                    //有网络
                    errorLayout.setVisibility(View.GONE);
                    // Hides the error layout before retrying; if the load fails again,
                    // onReceivedError shows it again.
                    webView.loadUrl(url);

                }
            }
        });
    }

    /**
     * Loads the stored url, which is how pages with a non-zero pos get their content; does nothing
     * once the WebView has been destroyed.
     */
    public void updateView() {
        if (webView != null) {
            if (pos == 0&&pos==1) {
                webView.reload();
            } else {
                webView.loadUrl(url);
            }
        }
    }
}
