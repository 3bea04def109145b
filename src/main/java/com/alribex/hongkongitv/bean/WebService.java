/*
 * Bridges a WebView page and the native app: an instance is registered as a JavaScript interface,
 * so page script can call each method marked @JavascriptInterface. Native code first pushes values
 * through the plain setters (nid, video cid, top, comment id), and the page reads them back
 * through the matching getters. Language and uid are read from the Base singleton on each call
 * instead. The other script-callable methods show toasts, reload the page or close the host
 * activity. Some start LoginActivity, DetailActivity, ReportActivity or VideoActivity with intent
 * extras taken from the script's arguments.
 */
package com.alribex.hongkongitv.bean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alribex.hongkongitv.MainActivity;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.view.activity.DetailActivity;
import com.alribex.hongkongitv.view.activity.LoginActivity;
import com.alribex.hongkongitv.view.activity.ReportActivity;
import com.alribex.hongkongitv.view.activity.VideoActivity;
import com.alribex.hongkongitv.view.fragment.NewsFragment;
import com.alribex.hongkongitv.view.fragment.RecommendationFragment;

public class WebService {
    /**
     * Used to show toasts and start activities; toClosePage also needs it to be an Activity.
     */
    private Context mContext;

    private WebView mWebView;

    private int nid;
    public void setNid(int nid) {
        this.nid = nid;
    }
    @JavascriptInterface
    public int getNid() {
        return this.nid;
    }

    private int video_cid;
    public void setVideoCid(int cid) {this.video_cid = cid; }
    @JavascriptInterface
    public int getVideCid() {return this.video_cid; }

    /**
     * Leaves mWebView null, so updateWeb must not be called on instances built this way.
     */
    public WebService(Context context) {
        this.mContext = context;
    }

    /**
     * Use this constructor when the page must be able to reload itself through updateWeb.
     */
    public WebService(Context context, WebView webView){
        this.mContext = context;
        this.mWebView = webView;
    }

    private int cid;
    public void setCid(int cid) {
        this.cid = cid;
    }
    @JavascriptInterface
    public int getCid(int index) {
        return Base.getInstance().getCid();
    }

    private String lang;
    public void setLang(String lang) {
        this.lang = lang;
    }
    @JavascriptInterface
    public String getLang(){
        return Base.getInstance().getLanguage();
    }

    @JavascriptInterface
    public int getUid() {
        // Base reads this from shared preferences on each call; it is 0 when no user id has been
        // stored.
        return Base.getInstance().getUid();
    }


    private int top = 0;
    public void setTop(int top) {
        this.top = top;
    }
    @JavascriptInterface
    public int getTop() {
        return top;
    }

    /**
     * message must be non-null. Three fixed keys map to localized string resources, e.g.
     * "reportType" shows R.string.t_report_type; any other text is shown as given.
     */
    @JavascriptInterface
    public void showToast(final String message) {
        if (message.equals("reportType")) {
            Toast.makeText(mContext, R.string.t_report_type, Toast.LENGTH_SHORT).show();
        } else if (message.equals("reportContent")) {
            Toast.makeText(mContext, R.string.t_report_content, Toast.LENGTH_SHORT).show();
        } else if (message.equals("commentContent")) {
            Toast.makeText(mContext, R.string.t_comment_content, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void updateWeb() {
        // JavaScript interface calls arrive on a background thread, so the reload is posted to the
        // WebView's own thread rather than run directly.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.reload();
            }
        });
    }

    @JavascriptInterface
    public void toLogin() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Opens DetailActivity with the same four extras as toVideoDetail; only the argument order
     * differs, so the script must pass nid first here and video_cid first there.
     */
    @JavascriptInterface
    public void toNewsDetail(int nid, String title, long date, int video_cid) {
        Intent intent = new Intent(mContext, DetailActivity.class);
        intent.putExtra("nid", nid);
        intent.putExtra("video_cid", video_cid);
        intent.putExtra("title", title);
        intent.putExtra("date", date);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void toVideoDetail(int video_cid, String title, long date, int nid) {
        Intent intent = new Intent(mContext, DetailActivity.class);
        intent.putExtra("video_cid", video_cid);
        intent.putExtra("title", title);
        intent.putExtra("date", date);
        intent.putExtra("nid", nid);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void toNewsParams(String extra, String v) {
        // Only hands the pair to DetailActivity's static state; no activity is started here.
        DetailActivity.setNewsParams(extra, v);
    }

    @JavascriptInterface
    public void toBanner(String url) {
        // Only the url extra is set, so DetailActivity gets no nid, video_cid, title or date for a
        // banner.
        Intent intent = new Intent(mContext, DetailActivity.class);
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void toReport(int comment_id) {
        // ReportActivity must read the id under the key "commentId".
        Intent intent = new Intent(mContext, ReportActivity.class);
        intent.putExtra("commentId", comment_id);
        mContext.startActivity(intent);
    }

    private int commentId = 0;
    public void setCommentId(int commentId) { this.commentId = commentId; }
    @JavascriptInterface
    public int getCommentId() { return this.commentId; }

    @JavascriptInterface
    public void toClosePage() {
        // Throws ClassCastException if the context given to the constructor is not an Activity,
        // e.g. the application context.
        Activity  activity = (Activity) mContext;
        activity.finish();
    }

    private void hideNewsLayout(){
        NewsFragment.getInstance().tabLayout.post(new Runnable() {
            @Override
            public void run() {
                NewsFragment.getInstance().tabLayout.setVisibility(View.GONE);
            }
        });
        NewsFragment.getInstance().layout.post(new Runnable() {
            @Override
            public void run() {
                NewsFragment.getInstance().layout.setVisibility(View.GONE);
            }
        });

    }

    private void showNewsLayout(){
        NewsFragment.getInstance().tabLayout.post(new Runnable() {
            @Override
            public void run() {
                NewsFragment.getInstance().tabLayout.setVisibility(View.VISIBLE);
            }
        });
        NewsFragment.getInstance().layout.post(new Runnable() {
            @Override
            public void run() {
                NewsFragment.getInstance().layout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideRecommendationLayout(){

        RecommendationFragment.getInstance().tabLayout.post(new Runnable() {
            @Override
            public void run() {
                RecommendationFragment.getInstance().tabLayout.setVisibility(View.GONE);
            }
        });
        RecommendationFragment.getInstance().layout.post(new Runnable() {
            @Override
            public void run() {
                RecommendationFragment.getInstance().layout.setVisibility(View.GONE);
            }
        });

    }

    private void showRecommendationLayout(){

        RecommendationFragment.getInstance().tabLayout.post(new Runnable() {
            @Override
            public void run() {
                RecommendationFragment.getInstance().tabLayout.setVisibility(View.VISIBLE);
            }
        });
        RecommendationFragment.getInstance().layout.post(new Runnable() {
            @Override
            public void run() {
                RecommendationFragment.getInstance().layout.setVisibility(View.VISIBLE);
            }
        });

    }

    private void hideBottomLayout(){
        MainActivity.bottomNavigationView.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.bottomNavigationView.setVisibility(View.GONE);
            }
        });
    }

    private void showBottomLayout(){
        MainActivity.bottomNavigationView.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.bottomNavigationView.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void toVideoLandPage(String videoPath) {
        Log.d("bbb", videoPath);
        Intent intent = new Intent(mContext, VideoActivity.class);
        // The path is passed on unchanged as the video_url extra.
        intent.putExtra("video_url", videoPath);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void toShare(String title, String text, String url, String imageUrl, String shortTitle) {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // url serves both as the link behind the title and as the shared link.
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(text);
        // A null or empty imageUrl shares without a picture rather than with a blank image
        // address.
        if (imageUrl != null && !"".equals(imageUrl)) {
            oks.setImageUrl(imageUrl);
        }
        Log.e("aaaa", String.valueOf(imageUrl));

        oks.setUrl(url);
        // 启动分享GUI
        oks.show(mContext);
    }
}
