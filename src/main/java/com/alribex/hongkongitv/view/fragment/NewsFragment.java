/*
 * Shows news columns as scrollable tabs over a ViewPager, with one ContentFragment page per
 * column. When the view is created it first builds tabs from whatever list already holds and then
 * requests the column list from the server. A good reply replaces list and is cached through Base.
 * A bad reply or a failure rebuilds list from Base's cached data array or, if there is none, shows
 * an error layout that retries when tapped. Every rebuild makes new title and page lists, reusing
 * pages kept in map by column id, and hands them to the adapter. Selecting a tab stores that
 * column's cid in Base and tells the matching page to refresh.
 */
package com.alribex.hongkongitv.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.alribex.hongkongitv.MainActivity;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.adapter.BasePagerAdapter;
import com.alribex.hongkongitv.api.ColumnApi;
import com.alribex.hongkongitv.bean.Column;
import com.alribex.hongkongitv.bean.NewsColumnBean;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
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

public class NewsFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "NewsFragment";
    /**
     * Pages keyed by column id as text, so a column that comes back after a reload keeps its
     * existing ContentFragment. Entries are only added, never removed.
     */
    private Map<String, Fragment> map = new HashMap<>();
    private BasePagerAdapter adapter;
    public RelativeLayout layout;
    private ImageView settings;
    public TabLayout tabLayout;
    /**
     * Replaced as new lists by initTabs on each rebuild. Index i here, in titleList and in list
     * all refer to the same column.
     */
    private List<Fragment> fragmentList;
    private List<String> titleList;
    public ViewPager viewPager;
    /**
     * Each load replaces the columns with the ones it got.
     */
    public List<Column> list = new ArrayList<>();
    /**
     * Set from the hosting activity's task each time the view is created.
     */
    public int taskId = 0;
    private RelativeLayout errorLayout;
    private Observable<Boolean> observable;//观察者

    /**
     * Lazily created by getInstance. onDestroy clears it only when the instance being destroyed is
     * this one.
     */
    private static NewsFragment instance;

    public NewsFragment() {

    }

    public static NewsFragment getInstance() {
        if (instance == null)
            instance = new NewsFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: --资讯");
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        taskId = getActivity().getTaskId();
        Log.d(TAG, "onCreateView: taskId--" + taskId);

        // init only enqueues the request. Its callbacks use adapter and errorLayout, which
        // initView and initData set up.
        init();
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.language:
                // Marks news as the calling page in Base before the inherited language picker
                // runs.
                Base.getInstance().type = "news";
                setLanuage(settings);
                break;

            case R.id.error_web:
                // Tapping the error layout sends the column request again.
                init();
                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: --资讯");
        RxBus.getInstance().unregister(TAG, observable);
        // The identity check keeps an old fragment's teardown from clearing a newer instance that
        // getInstance has already made.
        if (instance == this) {
            instance = null;
            viewPager = null;
        }
        Log.d(TAG, "onDestroy: 资讯"+instance);
        Log.d(TAG, "onDestroy: 首页"+MainActivity.newsFragment);
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: --资讯");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: --资讯");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: --资讯");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: --资讯");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: --资讯");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: --资讯");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: --资讯");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: --资讯");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach: --资讯");
    }

    private void initView(View view) {
        layout = (RelativeLayout) view.findViewById(R.id.toolbar_news);
        settings = (ImageView) view.findViewById(R.id.language);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout_news);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_web);

        initLanuageIcon(settings);
        settings.setOnClickListener(this);
        // Tabs follow the pager adapter, so the titles come from the lists passed to the adapter.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        errorLayout.setOnClickListener(this);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {//观测tab栏选中事件
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Depends on list, fragmentList and tab positions lining up, which they do because
                // initTabs fills them in the same loop. For example, picking the third tab stores
                // list.get(2).getCid() and refreshes fragmentList.get(2). The cast holds because
                // initTabs only ever creates ContentFragment pages.
                Base.getInstance().setCid(list.get(tab.getPosition()).getCid());
                ContentFragment fragment = (ContentFragment) fragmentList.get(tab.getPosition());
                fragment.pos = tab.getPosition();
                fragment.updateView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Requests the column list for the current language. The language goes in both the path and
     * the str_server map, next to the timestamp pair built as in the user request.
     */
    private void init() {
        String time = Base.getInstance().getTimestamp();
        String serverCode = Base.getInstance().getEncryptTime(time);//加密
        String lang = Base.getInstance().getLanguage();

        Map<String, Integer> clientCode = new HashMap<String, Integer>();
        // Integer.valueOf throws if the timestamp is not a decimal int.
        clientCode.put("int_client", Integer.valueOf(time));

        Map<String, String> map = new HashMap<>();
        map.put("str_server", serverCode);
        map.put("lang", lang);

        Retrofit retrofit = HttpUtil.getRetrofit();
        HttpUtil.setMethod("api.php?mod=index&extra=cat&lang=" + lang);
        IServices iServices = retrofit.create(IServices.class);
        Call<ColumnApi> column = iServices.getCatData(clientCode, map);
        column.enqueue(new Callback<ColumnApi>() {
            @Override
            public void onResponse(Call<ColumnApi> call, Response<ColumnApi> response) {
                Column c;
                if (response.body() != null && response.body().getStatus() == 200) {
                    // list is cleared only after a good reply, so on this path earlier columns are
                    // fully replaced, in server order.
                    list.clear();
                    for (int i = 0; i < response.body().getData().size(); i++) {
                        c = addListColumn(response.body().getData().get(i).getCid(), response.body().getData().get(i).getName());
                        list.add(c);
                    }
                    updateView();
                    // The whole reply is cached, and getData in the fallback branches reads it
                    // back.
                    Base.getInstance().setCache(new Gson().toJson(response.body()));

                } else {
                    try {
                        // Fallback to cached columns. cid is stored as text and parsed, so any bad
                        // entry jumps to the catch and updateView is skipped.
                        JSONArray dataArray = Base.getInstance().getData();
                        if (dataArray != null) {
                            list.clear();
                            JSONObject jsonObject;
                            for (int i = 0; i < dataArray.length(); i++) {
                                jsonObject = (JSONObject) dataArray.get(i);
                                c = addListColumn(Integer.valueOf(jsonObject.get("cid").toString()), jsonObject.get("name").toString());
                                list.add(c);
                            }
                            updateView();
                        } else
                            getDataError();
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: ", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ColumnApi> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                // Same cache fallback as a non-200 reply.
                try {
                    JSONArray dataArray = Base.getInstance().getData();
                    if (dataArray != null) {
                        list.clear();
                        Column c;
                        JSONObject jsonObject;
                        for (int i = 0; i < dataArray.length(); i++) {
                            jsonObject = (JSONObject) dataArray.get(i);
                            c = addListColumn(Integer.valueOf(jsonObject.get("cid").toString()), jsonObject.get("name").toString());
                            list.add(c);
                        }
                        updateView();
                    } else
                        getDataError();
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }
            }
        });
    }

    /**
     * Rebuilds the titles and pages from list and hands them to the adapter. Hides the error
     * layout if an earlier failure had shown it. Does nothing once the fragment has left its
     * activity.
     */
    private void updateView() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initTabs();
                adapter.recreateItems(fragmentList, titleList);
                if (errorLayout.getVisibility() == View.VISIBLE)
                    getDataSuccess();
            }
        });
    }

    /**
     * Builds a Column from a cid and a name. Both the server path and the cache paths use it.
     */
    private Column addListColumn(int cid, String name) {
        Column column = new Column();
        column.setCid(cid);
        column.setName(name);
        return column;
    }

    /**
     * The first tabs come from whatever list already holds. Because list lives with the fragment
     * object, this can be an earlier load's columns when the view is recreated.
     */
    private void initData() {
        initTabs();

        adapter = new BasePagerAdapter(getChildFragmentManager(), fragmentList, titleList);

        viewPager.setAdapter(adapter);
        // Keeps up to 100 pages alive on each side of the current one, so pages keep their state
        // while the user swipes.
        viewPager.setOffscreenPageLimit(100);
        observable = RxBus.getInstance().register(TAG);
        observable.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isLogin) throws Exception {
                // A true event rebuilds pages from the current list without a new request. A false
                // event is ignored.
                if (isLogin) {
                    initTabs();
                    adapter.recreateItems(fragmentList, titleList);
                }
            }
        });
    }

    private void initTabs() {
        List<NewsColumnBean> tabsModelList = new ArrayList<>();
        fragmentList = new ArrayList<>();
        titleList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            NewsColumnBean tabsModel = new NewsColumnBean();
            tabsModel.setColumnId(list.get(i).getCid() + "");
            tabsModel.setColumnName(list.get(i).getName());
            tabsModel.setIsEnable(1);
            tabsModel.setPosition(i);
            tabsModelList.add(tabsModel);

            Fragment fragment = null;
            String cid = list.get(i).getCid() + "";
            // Reuses the cached page for this cid, so its state survives the rebuild. Only new
            // pages get arguments.
            if (map.containsKey(cid))
                fragmentList.add(map.get(cid));
            else {
                fragment = new ContentFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", i);
                // Every new page gets the same local asset URL plus its position at creation time.
                // onTabSelected later overwrites pos with the live position.
                bundle.putString("url", "file:///android_asset/index.html");
                fragment.setArguments(bundle);
                fragmentList.add(fragment);
            }
            titleList.add(list.get(i).getName());
            // Only newly created pages are added to map. Reused ones are already there.
            if (fragment != null)
                map.put(cid, fragment);
        }
    }

    private void getDataError() {
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void getDataSuccess() {
        errorLayout.setVisibility(View.GONE);
    }
}
