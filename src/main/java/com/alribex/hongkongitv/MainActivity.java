/*
 * Hosts the home screen, where a bottom navigation bar switches among four tab fragments
 * (FRAGMENT_NEWS, FRAGMENT_RECOMMENDATION, FRAGMENT_COLUMN, FRAGMENT_MY) that share one container.
 * onCreate first compares the UI language with the saved preference and inflates the layout. It
 * then wires the bar in initView, and either looks up the fragments restored after a recreation or
 * opens the news tab. showFragment is the single switch path: it hides every cached fragment,
 * shows or adds the chosen one in one transaction, and records the tab index that
 * onSaveInstanceState persists. The fragment references and the bar are static, so they outlive
 * one activity instance; a cached fragment is reused only if it still matches its getInstance()
 * and the current task id.
 */
package com.alribex.hongkongitv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.view.BottomNavigationViewHelper;
import com.alribex.hongkongitv.view.activity.LoginActivity;
import com.alribex.hongkongitv.view.base.ActivityCollector;
import com.alribex.hongkongitv.view.base.BaseActivity;
import com.alribex.hongkongitv.view.fragment.ColumnFragment;
import com.alribex.hongkongitv.view.fragment.MyFragment;
import com.alribex.hongkongitv.view.fragment.NewsFragment;
import com.alribex.hongkongitv.view.fragment.RecommendationFragment;

public class MainActivity extends BaseActivity {

    /**
     * Public and static, reassigned by initView in each onCreate.
     */
    public static BottomNavigationView bottomNavigationView;
    /**
     * Cached tab fragments, static so they survive activity recreation; null means the tab has not
     * been added yet, and showFragment reuses one only if it is still the fragment's getInstance()
     * in this task.
     */
    public static NewsFragment newsFragment;
    private static RecommendationFragment recommendationFragment;
    private static ColumnFragment columnFragment;
    private static MyFragment myFragment;
    private static final String TAG = "MainActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String POSITION = "position";
    private static final String SELECT_ITEM = "bottomNavigationSelectItem";
    /**
     * Tab indices passed to showFragment and stored in position; the switch there matches exactly
     * these four values.
     */
    private static final int FRAGMENT_NEWS = 0;
    private static final int FRAGMENT_RECOMMENDATION = 1;
    private static final int FRAGMENT_COLUMN = 2;
    private static final int FRAGMENT_MY = 3;
    /**
     * Index of the tab last passed to showFragment, saved across recreation.
     */
    private int position;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;
    public static boolean isRefresh;



    /**
     * Set to the newest instance in each onCreate.
     */
    public static MainActivity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: --首页");
        activity = this;
        //根据语言动态加载
        String defaultLan = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext()).getString("language","zh-TW");
        // Builds the current locale as language-country, e.g. "en" + "-" + "US" = "en-US", the
        // same form as the stored tag so the two can be compared as strings.
        String nowLan = getResources().getConfiguration().locale.getLanguage() + "-"+ getResources().getConfiguration().locale.getCountry();
        if (!defaultLan.equals(nowLan)){
            Log.d(TAG, "onCreate: "+defaultLan);
            // Runs before setContentView, so the layout is inflated only after Base.showLanguage
            // has run.
            Base.getInstance().showLanguage(this,defaultLan);
        }
        setContentView(R.layout.activity_main);
        initView();
        // After a recreation the fragment manager has restored the fragments; they are found by
        // the class-name tags that showFragment used when adding them.
        if (savedInstanceState != null) {
            Log.d(TAG, "不为空");
            newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName());
            recommendationFragment = (RecommendationFragment) getSupportFragmentManager().findFragmentByTag(RecommendationFragment.class.getName());
            columnFragment = (ColumnFragment) getSupportFragmentManager().findFragmentByTag(ColumnFragment.class.getName());
            myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag(MyFragment.class.getName());

            showFragment(savedInstanceState.getInt(POSITION));
            bottomNavigationView.setSelectedItemId(savedInstanceState.getInt(SELECT_ITEM));
        } else {
            // A fresh start opens the news tab.
            showFragment(FRAGMENT_NEWS);
            Log.d(TAG, "为空");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lanuage_main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // position picks the fragment to show again, SELECT_ITEM restores the highlighted bar
        // item.
        outState.putInt(POSITION, position);
        outState.putInt(SELECT_ITEM, bottomNavigationView.getSelectedItemId());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A first press, or one more than 2000 ms after the last toast, only warns and
            // restarts the window; e.g. presses at 10000 and 11500 ms exit, while presses at 10000
            // and 12500 ms warn twice.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.t_logout_app), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // Finishes every activity tracked by ActivityCollector, then ends the process
                // itself.
                ActivityCollector.finishAll();
                Process.killProcess(Process.myPid());
            }
            // Consuming the event keeps the default back handling from finishing this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void recreate() {
        super.recreate();
    }

    protected void initView() {

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        BottomNavigationViewHelper.removeShifMode(bottomNavigationView);
        Log.d(TAG, "initView: " + position);
        // Each bar item maps to one tab index; any other item id changes nothing.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_news:
                        Log.d(TAG, "onNavigationItemSelected: 资讯");
                        showFragment(FRAGMENT_NEWS);
                        break;
                    case R.id.action_recommendation:
                        Log.d(TAG, "onNavigationItemSelected: 推荐");
                        showFragment(FRAGMENT_RECOMMENDATION);
                        break;
                    case R.id.action_column:
                        Log.d(TAG, "onNavigationItemSelected: 栏目");
                        showFragment(FRAGMENT_COLUMN);
                        break;
                    case R.id.action_my:
                        Log.d(TAG, "onNavigationItemSelected: 我的");
                        showFragment(FRAGMENT_MY);
                        break;
                    default:
                        break;
                }

                // Returning true marks the tapped item as selected, including ids that fell
                // through to default.
                return true;
            }
        });
    }


    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle("欧盟无意禁华为5G网络建设 促成员国自行评估安全风险");
        oks.setTitleUrl("http://www.news.example/index/detail/id/73708.html");
        oks.setText("欧盟委员会26日发布5G发展保安建议，促成员国自行评估有关5G的网络安全风险，");
        oks.setImageUrl("http://www.news.example//ueditor/php/upload/image/20190327/1553657051275780.jpg");
        oks.setUrl("http://www.news.example/index/detail/id/73708.html");
        oks.setComment("我是测试评论文本");
        oks.show(this);
    }

    public void showFragment(int before_position) {

        // All hide, show and add steps for one switch go into this single transaction, committed
        // at the end of the method.
        FragmentTransaction fragment_transaction = getSupportFragmentManager().beginTransaction();
        // Hides every cached fragment first, so only the chosen one stays visible in the shared
        // container.
        hideFragment(fragment_transaction);
        // Recorded even for an unknown index, which leaves every fragment hidden.
        position = before_position;
        Log.d("TAG", before_position+"");
        Log.d(TAG, "showFragment: ---taskid---"+this.getTaskId());
        Log.d(TAG, "showFragment2: "+NewsFragment.getInstance()+"---"+NewsFragment.getInstance().isVisible()+"---"+newsFragment);
        Log.d(TAG, "showFragment推荐: "+RecommendationFragment.getInstance()+"---"+RecommendationFragment.getInstance().isVisible()+"---"+recommendationFragment);
        Log.d(TAG, "showFragment栏目: "+ColumnFragment.getInstance()+"---"+ColumnFragment.getInstance().isVisible()+"---"+columnFragment);
        Log.d(TAG, "showFragment我的: "+MyFragment.getInstance()+"---"+MyFragment.getInstance().isVisible()+"---"+myFragment);
        switch (before_position) {
            case FRAGMENT_NEWS:
                Log.d(TAG, "showFragment: --资讯taskid--"+NewsFragment.getInstance().taskId);
                // Reuse only when the cached fragment exists, is still the current singleton and
                // belongs to this activity's task; otherwise the singleton is added again under
                // its class-name tag, which onCreate uses to find it later.
                if (newsFragment != null && newsFragment == NewsFragment.getInstance() && this.getTaskId() == NewsFragment.getInstance().taskId) {
                    Log.d(TAG, "showFragment: 非空");
                    fragment_transaction.show(newsFragment);
                } else {
                    Log.d(TAG, "showFragment: 空");
                    newsFragment = NewsFragment.getInstance();
                    try {
                        fragment_transaction.add(R.id.container, newsFragment, NewsFragment.class.getName());
                    }catch (Exception e){
                        ActivityCollector.finishAll();
                    }
                }
                // Only the news and recommendation tabs pass an index to Base.setTop, 0 and 1
                // respectively.
                Base.getInstance().setTop(0);
                break;
            case FRAGMENT_RECOMMENDATION:
                Log.d(TAG, "showFragment: --推荐taskid--"+RecommendationFragment.getInstance().taskId);
                if (recommendationFragment != null && recommendationFragment == RecommendationFragment.getInstance() && this.getTaskId() == RecommendationFragment.getInstance().taskId) {
                    Log.d(TAG, "showFragment: 非空");
                    fragment_transaction.show(recommendationFragment);
                } else {
                    Log.d(TAG, "showFragment: 空");
                    recommendationFragment = RecommendationFragment.getInstance();
                    try {
                        fragment_transaction.add(R.id.container, recommendationFragment, RecommendationFragment.class.getName());
                    }catch (Exception e){
                        ActivityCollector.finishAll();
                    }
                }
                Base.getInstance().setTop(1);
                break;
            case FRAGMENT_COLUMN:
                Log.d(TAG, "showFragment: --栏目taskid--"+ColumnFragment.getInstance().taskId);
                if (columnFragment != null && columnFragment == ColumnFragment.getInstance() && this.getTaskId() == ColumnFragment.getInstance().taskId) {
                    Log.d(TAG, "showFragment: 非空");
                    fragment_transaction.show(columnFragment);
                } else {
                    Log.d(TAG, "showFragment: 空");
                    columnFragment = ColumnFragment.getInstance();
                    try {
                        fragment_transaction.add(R.id.container, columnFragment, ColumnFragment.class.getName());
                    }catch (Exception e){
                        ActivityCollector.finishAll();
                    }
                }
                break;
            case FRAGMENT_MY:
                Log.d(TAG, "showFragment: --我的taskid--"+MyFragment.getInstance().taskId);
                // A uid of 0 opens LoginActivity on top, but the my tab is still shown or added
                // below.
                if(Base.getInstance().getUid()==0){
                    Intent intent  = new Intent(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
                if (myFragment != null && myFragment == MyFragment.getInstance() && this.getTaskId() == MyFragment.getInstance().taskId) {
                    Log.d(TAG, "showFragment: 非空");
                    fragment_transaction.show(myFragment);
                } else {
                    Log.d(TAG, "showFragment: 空");
                    myFragment = MyFragment.getInstance();
                    try {
                        fragment_transaction.add(R.id.container, myFragment, MyFragment.class.getName());
                    }catch (Exception e){
                        ActivityCollector.finishAll();
                    }
                }
                break;
            default:
                break;
        }
        fragment_transaction.commit();
    }


    /**
     * Hides each cached fragment that is non-null; tabs never added are skipped.
     */
    private void hideFragment(FragmentTransaction fragmentTransaction) {
        if (newsFragment != null) {
            Log.d("测试", "hideFragment: 隐藏");
            fragmentTransaction.hide(newsFragment);
        }
        if (recommendationFragment != null) {
            fragmentTransaction.hide(recommendationFragment);
        }
        if (columnFragment != null) {
            fragmentTransaction.hide(columnFragment);
        }
        if (myFragment != null) {
            fragmentTransaction.hide(myFragment);
        }


    }
}
