/*
 * Base fragment that shows and toggles the UI language between "zh-TW" and "zh-CN" through a flag
 * ImageView. setLanuage reads the current language from the icon, flips it, and writes it to both
 * the default SharedPreferences and Tray AppPreferences. It then tears down the four singleton tab
 * fragments and restarts MainActivity so the new language takes effect.
 */
package com.alribex.hongkongitv.view.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.MainActivity;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.view.fragment.ColumnFragment;
import com.alribex.hongkongitv.view.fragment.MyFragment;
import com.alribex.hongkongitv.view.fragment.NewsFragment;
import com.alribex.hongkongitv.view.fragment.RecommendationFragment;

import net.grandcentrix.tray.AppPreferences;

public class BaseFragment extends Fragment {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }



    /**
     * 获取当前应用界面的语言
     */
    private String getLanuage() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
        String language = sharedPreferences.getString("language", "zh-TW");
        editor = sharedPreferences.edit();
        editor.putString("language", language);
        editor.apply();
        return language;
    }

    /**
     * 初始化图标
     *
     * @param imageView
     */
    public void initLanuageIcon(ImageView imageView) {
        // A stored "zh-TW" shows lang_zh_cn_icon; any other value, "zh-CN" included, shows
        // lang_us_icon.
        if (getLanuage().equals("zh-TW")) {
            imageView.setImageResource(R.drawable.lang_zh_cn_icon);
        } else {
            imageView.setImageResource(R.drawable.lang_us_icon);
        }
    }

    /**
     * 设置中英文
     * @param imageView
     */
    public void setLanuage(ImageView imageView) {
        String language=null;
        //每次设置前，都根据当前app界面语言，设置相应的图标。避免当前app界面语言发生变化，得到的语言不对。
        initLanuageIcon(imageView);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
        editor = sharedPreferences.edit();
        Log.d("basefragment", "setLanuage: ----------");
        // Branches compare drawable constant states, so each matches only when the view holds that
        // exact resource. Example: stored "zh-TW" gives lang_zh_cn_icon, which takes the second
        // branch and switches to "zh-CN". If neither matches, language stays null and nothing is
        // saved.
        if (imageView.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.lang_us_icon).getConstantState()) {
            //简变繁
            imageView.setImageResource(R.drawable.lang_zh_cn_icon);
            editor.putString("language", "zh-TW");
            editor.apply();
            language = "zh-TW";
            Log.d("basefragment", "setLanuage:繁 " + language);
        } else if (imageView.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.lang_zh_cn_icon).getConstantState()) {
            //繁变简
            imageView.setImageResource(R.drawable.lang_us_icon);
            editor.putString("language", "zh-CN");
            editor.apply();
            language = "zh-CN";
            Log.d("basefragment", "setLanuage简: " + language);
        }
        //保存语言并刷新界面
        if (language != null) {
            AppPreferences appPreferences = new AppPreferences(InitApplication.getContext());
            appPreferences.put("language", language);
            
            appPreferences.put("uid",sharedPreferences.getInt("uid",0));
            Log.d("basefragment", "setLanuage:测试 " + language);
            //刷新view
            freshView();
            Base.getInstance().showLanguage(getActivity(), language);
        }
    }


    /**
     * 刷新view
     */
    private void freshView() {
        // Each added singleton has its onDestroy called directly; in ColumnFragment that
        // unregisters its RxBus stream and clears the static instance, so getInstance later builds
        // a fresh fragment. The MainActivity started afterwards picks up the language in
        // attachBaseContext, and the current activity is finished.
        if (NewsFragment.getInstance().isAdded()) {
            NewsFragment.getInstance().onDestroy();
        }
        if (RecommendationFragment.getInstance().isAdded()) {
            RecommendationFragment.getInstance().onDestroy();
        }
        if (ColumnFragment.getInstance().isAdded()) {
            ColumnFragment.getInstance().onDestroy();
        }
        if (MyFragment.getInstance().isAdded()) {
            MyFragment.getInstance().onDestroy();
        }
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
