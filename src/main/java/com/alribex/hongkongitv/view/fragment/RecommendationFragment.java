/*
 * Builds a tabbed recommendation screen from a category JSON array that it reads from
 * Base.getData(). Each category becomes a ContentFragment page in a ViewPager, and pages are
 * reused by category id across rebuilds. onCreateView finds the views and then calls initData,
 * which builds the tabs, attaches the adapter and subscribes to an RxBus channel that can ask for
 * a rebuild. When no data is available, the error layout is shown and requestCat fetches the
 * categories over Retrofit, stores the reply with Base.setCache and reruns initData.
 */
package com.alribex.hongkongitv.view.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.adapter.BasePagerAdapter;
import com.alribex.hongkongitv.api.ColumnApi;
import com.alribex.hongkongitv.bean.Column;
import com.alribex.hongkongitv.bean.NewsColumnBean;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.util.RxBus;
import com.alribex.hongkongitv.view.base.BaseFragment;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RecommendationFragment extends BaseFragment implements View.OnClickListener{

    public TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView settings;
    private RelativeLayout errorLayout;
    private BasePagerAdapter adapter;
    /**
     * Replaced by a new list on every initTabs call, so the adapter must be handed the new list
     * through recreateItems after a rebuild.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private List<String> titleList = new ArrayList<>();
    /**
     * Survives rebuilds and maps a cid string to its page, so a category that is still present
     * keeps its existing ContentFragment and that fragment's state.
     */
    private Map<String, Fragment> map = new HashMap<>();
    public int taskId;
    /**
     * Parsed columns in tab order; index i here matches fragmentList index i and tab position i
     * because both are filled in the same loop.
     */
    public List<Column> list;
    /**
     * Shared instance returned by getInstance; onDestroy clears it only when it still points to
     * the fragment being destroyed.
     */
    private static RecommendationFragment instance;
    public RelativeLayout layout;
    private Observable<Boolean> observable;

    private static final String TAG = "RecommendationFragment";

    /**
     * Creates the fragment lazily on the first call; after onDestroy resets the field, the next
     * call builds a fresh fragment.
     */
    public static RecommendationFragment getInstance() {
        if (instance == null) {
            instance = new RecommendationFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View views = inflater.inflate(R.layout.fragment_recommendation, container, false);
        taskId = getActivity().getTaskId();
        Log.d(TAG, "onCreateView: taskId--" + taskId);
        initView(views);
        initData();
        return views;
    }

    private void initView(View views) {
        layout = views.findViewById(R.id.toolbar_news);
        settings = views.findViewById(R.id.language);
        tabLayout = views.findViewById(R.id.tab_layout_news);
        viewPager = views.findViewById(R.id.viewpager);
        errorLayout = views.findViewById(R.id.error_web);
        initLanuageIcon(settings);
        settings.setOnClickListener(this);
        // Linked before the adapter exists; the tabs take their titles from the adapter once
        // initData sets it on the pager.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        errorLayout.setOnClickListener(this);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Stores the selected category id in Base; this depends on list and the tab
                // positions having the same order.
                Base.getInstance().setCid(list.get(tab.getPosition()).getCid());
                ContentFragment fragment = (ContentFragment) fragmentList.get(tab.getPosition());
                // The first tab's page is not refreshed on selection; every later tab calls
                // updateView each time it is selected.
                if (tab.getPosition() > 0) {
                    fragment.updateView();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.language:
                setLanuage(settings);
                Base.getInstance().type = "recommendation";
                break;
            case R.id.error_web:
                // A tap on the error layout retries only when a network connection is reported,
                // rebuilding the tabs and passing the new lists to the adapter.
                if (NetWorkUtil.isNetWorkConnected(getActivity())) {
                    initTabs();
                    adapter.recreateItems(fragmentList, titleList);
                }
                break;
        }
    }
    
    /**
     * 初始化数据
     */
    private void initData() {
        
        // Must run before the adapter is built, because the adapter receives the list objects that
        // initTabs has just created.
        initTabs();
        adapter = new BasePagerAdapter(getChildFragmentManager(), fragmentList, titleList);

        viewPager.setAdapter(adapter);
        // Keeps up to 15 pages on each side of the current one alive, so switching between tabs
        // does not rebuild their content.
        viewPager.setOffscreenPageLimit(15);
        // The channel name must match the one passed to unregister in onDestroy, or the
        // subscription stays registered.
        observable = RxBus.getInstance().register("RecommendationFragment");
        observable.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean o) throws Exception {
                // Only a true event rebuilds the tabs; false is ignored.
                if (o) {
                    initTabs();
                    adapter.recreateItems(fragmentList, titleList);
                }
            }
        });
    }

    private void initTabs() {

        List<NewsColumnBean> columnList = new ArrayList<>();
        list = new ArrayList<>();
        fragmentList = new ArrayList<>();
        titleList = new ArrayList<>();
        // Sets the request path with the current language before Base.getData() is read.
        HttpUtil.setMethod("api.php?mod=index&extra=cat&lang=" + Base.getInstance().getLanguage());
        try {
            //初始化tab
            JSONArray arr = Base.getInstance().getData();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = (JSONObject) arr.get(i);
                    Column c = new Column();
                    // The cid is read through toString and Integer.valueOf; a non-numeric value
                    // throws, the catch below logs it, and the lists keep only the entries parsed
                    // so far.
                    c.setCid(Integer.valueOf(object.get("cid").toString()));
                    c.setName(object.get("name").toString());
                    list.add(c);
                }

                for (int i = 0; i < list.size(); i++) {
                    NewsColumnBean newsColumnBean = new NewsColumnBean();
                    newsColumnBean.setColumnId(String.valueOf(list.get(i).getCid()));
                    newsColumnBean.setColumnName(list.get(i).getName());
                    newsColumnBean.setIsEnable(1);
                    newsColumnBean.setPosition(i);
                    columnList.add(newsColumnBean);
                    Fragment fragment = null;
                    // For example, cid 5 gives the key "5"; if a later rebuild still contains cid
                    // 5, its old fragment is reused, together with the "pos" argument it got when
                    // it was first created.
                    String key = String.valueOf(list.get(i).getCid());
                    if(map.containsKey(key)){
                        fragmentList.add(map.get(key));
                    }else {
                        fragment = new ContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("pos", i);
                        bundle.putString("url", "file:///android_asset/index.html");
                        fragment.setArguments(bundle);
                        fragmentList.add(fragment);
                    }
                    titleList.add(list.get(i).getName());
                    // Only newly created fragments are added to the map; reused fragments are
                    // already in it.
                    if(fragment != null){
                        map.put(key,fragment);
                    }
                }
            } else{
                // Without data, the error layout is shown and an asynchronous fetch starts,
                // leaving the tab lists empty for now.
                getDataError();
                requestCat();
            }
        } catch (Exception e) {
            Log.e(TAG, "initTabs: " ,e );
        }
    }

    @Override
    public void onDestroy() {
        // Removes the bus subscription made in initData, using the same channel name.
        RxBus.getInstance().unregister("RecommendationFragment", observable);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void requestCat(){
        // The client timestamp and the server string derived from it are sent together; the
        // timestamp must parse as an int, or Integer.valueOf throws out of requestCat into
        // initTabs' catch.
        String client_time = Base.getInstance().getTimestamp();
        String str_server = Base.getInstance().getEncryptTime(client_time);
        String lang = Base.getInstance().getLanguage();
        Map<String, Integer> intMap = new HashMap<>();
        intMap.put("int_client", Integer.valueOf(client_time));
        Map<String, String> strMap = new HashMap<>();
        strMap.put("str_server", str_server);
        strMap.put("lang", lang);
        Retrofit retrofit = HttpUtil.getRetrofit();
        HttpUtil.setMethod("api.php?mod=index&extra=cat&lang=" + lang);
        IServices apiService = retrofit.create(IServices.class);
        Call<ColumnApi> call = apiService.getCatData(intMap, strMap);
        // The call is asynchronous, so initTabs returns before the categories arrive.
        call.enqueue(new Callback<ColumnApi>() {
            @Override
            public void onResponse(Call<ColumnApi> call, Response<ColumnApi> response) {

                // An empty body or a status other than 200 leaves the error layout visible.
                // Recovery then happens through a tap on that layout. A reply that arrives after
                // the fragment has left its activity is only cached.
                if (response.body() != null && response.body().getStatus() == 200) {
                    Base.getInstance().setCache(new Gson().toJson(response.body()));
                    if (getActivity() != null) {
                        initData();
                        getDataSuccess();
                    }
                }
            }

            @Override
            public void onFailure(Call<ColumnApi> call, Throwable t) {
                // A failed request is only logged; the error layout stays visible until the user
                // taps it.
                Log.d(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Shows the tap-to-retry layout that onClick handles.
     */
    private void getDataError() {
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the error layout once fetched categories have been turned into tabs.
     */
    private void getDataSuccess(){
        errorLayout.setVisibility(View.GONE);
    }
}
