/*
 * Base screen for the app's activities: it locks portrait orientation, draws under a transparent
 * status bar, applies the stored UI language when the context is attached, and registers itself
 * with ActivityCollector for its lifetime. It also keeps a five-minute TimeoutService alarm in
 * step with visibility. The alarm is armed when the app goes to the background, or when the screen
 * turns off while the app is in front. It is cancelled on resume or on screen-on. Language lives
 * in two stores, the default SharedPreferences and Tray AppPreferences, and attachBaseContext
 * copies the Tray value into the default store when they differ.
 */
package com.alribex.hongkongitv.view.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.util.LanguageUtil;
import com.alribex.hongkongitv.util.ScreenObserver;
import com.alribex.hongkongitv.util.TimeoutService;

import net.grandcentrix.tray.AppPreferences;

public class BaseActivity extends AppCompatActivity {
    // 监听屏幕亮灭
    private ScreenObserver mScreenObserver;
    private String TAG="BaseActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setStatusBar();
        // 将该活动添加到活动管理器里
        ActivityCollector.addActivity(this);
        Log.d("活动", "onCreate: "+getClass().getSimpleName());

        //得到ScreenObserver实例
        mScreenObserver = new ScreenObserver(this);

        //启动监听并且设置回调接口监听

        mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener(){

            @Override
            public void onScreenOn() {
                // Screen events arrive whether or not this app is visible, so the alarm is touched
                // only while the app is in front; once backgrounded, onStop has already armed it
                // and a screen-on leaves it running.
                if(!ScreenObserver.isApplicationBroughtToBackground(BaseActivity.this)){
                    Log.d(TAG, "onScreenOn: ");
                    //取消定时
                    cancelAlarmManager();
                }
            }
            @Override
            public void onScreenOff() {
                // Screen-off in front restarts the countdown, so the alarm expires five minutes
                // after the screen went dark.
                if(!ScreenObserver.isApplicationBroughtToBackground(BaseActivity.this)){
                    Log.d(TAG, "onScreenOff: ");
                    //取消定时
                    cancelAlarmManager();
                    //设置定时
                    setAlarmManager();
                }
            }

        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so preferences are read through the application context from
        // InitApplication. Only API 24+ wraps the context with a locale; older versions attach it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //获取应用界面当前语言
            String lanuage = getLanuage();
            //获取sp取出的语言，如果不同那么将sp里的语言刷给应用界面
            AppPreferences appPreferences = new AppPreferences(InitApplication.getContext());
            String saveLanguage = appPreferences.getString("language", "zh-TW");
            // Tray's value wins when it is non-empty and differs, and is copied back into the
            // default store. Example: default holds "zh-TW" and Tray holds "zh-CN", so the context
            // is built for "zh-CN" and the default store is updated to "zh-CN".
            if (!"".equals(saveLanguage) && !lanuage.equals(saveLanguage)) {
                lanuage = saveLanguage;
                updatePreferences(lanuage, appPreferences.getInt("uid", 0));
            }
            Log.d("baseactivity", "attachBaseContext: " + lanuage);
            super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, lanuage));
        } else {
            super.attachBaseContext(newBase);
        }

    }

    /**
     * 设置顶部栏样式
     */
    protected void setStatusBar() {
        //修改颜色
        //android 5.0以上设置状态栏透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }

        // On API 23+ this call replaces the flags set above, so the final set is LIGHT_STATUS_BAR
        // plus LAYOUT_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * 获取当前应用界面的语言
     */
    private String getLanuage() {
        // Falls back to "zh-TW" and writes the value back, so after the first call the key is
        // always present in the default store.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
        String language = sharedPreferences.getString("language", "zh-TW");
        Log.d("baseactivity", "getLanuage: " + language);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("language", language);
        editor.apply();
        return language;
    }

    /**
     * 初始化标题栏
     *
     * @param toolbar
     * @param title
     */
    public void initToolBar(Toolbar toolbar, String title) {
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed. The title
        // goes in a TextView with id title, which the layout must contain, or setText throws a
        // NullPointerException.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //让导航按钮显示出来
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Log.d(TAG, "onClick: " + this);
            }
        });
    }

    /**
     * Writes the language into the default SharedPreferences; a uid of 0 counts as unknown and
     * leaves any stored uid unchanged.
     */
    public void updatePreferences(String language, int uid) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("language", language);
        if (uid != 0) {
            editor.putInt("uid", uid);
        }
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: " + this);
        mScreenObserver.stopScreenStateUpdate();
        ActivityCollector.removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        //取消定时
        cancelAlarmManager();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Arms the alarm only when the whole app has left the foreground, not when one of its own
        // activities merely covers this one.
        if (ScreenObserver.isApplicationBroughtToBackground(this)) {
            //取消定时
            cancelAlarmManager();
            //设置定时
            setAlarmManager();
        }
    }

    /*
   设置定时
    */
    private void setAlarmManager() {
        // 5 * 60 * 1000 = 300000 ms, so the alarm fires five minutes from now.
        long time = 5 * 60 * 1000;
        Log.d(TAG, "setAlarmManager: isTimeOutMode=yes,timeout=" + time);
        Intent intent = new Intent(this, TimeoutService.class);
        intent.putExtra("action", "timeout");
        // Request code 1024 plus the TimeoutService component identify this alarm;
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its "action" extra.
        PendingIntent pi = PendingIntent.getService(this, 1024, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
        Log.d(TAG, "setAlarmManager: ----->设置定时器");
    }

    /*
    取消定时
     */
    private void cancelAlarmManager() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // This Intent carries no extras, but PendingIntent matching ignores extras, so with the
        // same request code and component it resolves to the alarm set in setAlarmManager and
        // cancel removes it.
        PendingIntent pi = PendingIntent.getService(this, 1024, new Intent(this, TimeoutService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        Log.d(TAG, "setAlarmManager: ----->取消定时器");
    }
}
