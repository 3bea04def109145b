/*
 * Lists the user's favorites in a RecyclerView with floating section headers, loading them page by
 * page from the collection endpoint. Each page's items are appended to favoritesList; updateView
 * copies them into the adapter's list and rebuilds the position-to-header map that the item
 * decoration draws. A successful response is cached as JSON, and when the request fails or returns
 * a status other than 200, the first page is rebuilt from that cache instead. Scrolling to the end
 * and stopping loads the next page, and removeFavorite drops an item and recomputes all headers.
 */
package com.alribex.hongkongitv.view.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.adapter.FavoritesAdapter;
import com.alribex.hongkongitv.api.FavoritesApi;
import com.alribex.hongkongitv.bean.Favorites;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.view.FloatingItemDecoration;
import com.alribex.hongkongitv.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FavoritesActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;

    private Toolbar toolbar;

    private String TAG = "FavoritesActivity";
    private FloatingItemDecoration floatingItemDecoration;
    /**
     * Holds every item loaded so far across pages; list is the adapter's own collection and is
     * refilled from this one on each update.
     */
    private List<Favorites> favoritesList = new ArrayList<>();
    private List<Favorites> list = new ArrayList<>();
    /**
     * Maps an adapter position to the header text drawn above it; date holds the header value last
     * seen while scanning, so a header is added only where the value changes.
     */
    private Map<Integer, String> keys = new HashMap<>();
    private String date = "";
    private String total;
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolBar(toolbar, getString(R.string.favorites));
        initView();
        initData();
    }

    private void initData() {
        // The timestamp must be numeric, because Integer.valueOf throws on anything else. It goes
        // in the integer map next to uid and page, while the encrypted time and language go in the
        // string map.
        String timestamp = Base.getInstance().getTimestamp();
        String enTime = Base.getInstance().getEncryptTime(timestamp);
        String language = Base.getInstance().getLanguage();
        int uid = Base.getInstance().getUid();
        Map<String, Integer> map = new HashMap();
        map.put("int_client", Integer.valueOf(timestamp));
        map.put("uid", uid);
        map.put("page", page);
        Map<String, String> map1 = new HashMap();
        map1.put("str_server", enTime);
        map1.put("lang", language);

        Retrofit retrofit = HttpUtil.getRetrofit();
        HttpUtil.setMethod("api.php?mod=user&extra=collection&lang=" + language);
        IServices iServices = retrofit.create(IServices.class);
        iServices.getCollectionData(map, map1).enqueue(new Callback<FavoritesApi>() {
            @Override
            public void onResponse(Call<FavoritesApi> call, Response<FavoritesApi> response) {
                Log.d(TAG, "onResponse: " + response.body());

                if (response.body() != null && response.body().getStatus() == 200) {
                    total = response.body().getData().getTotal();
                    // Items are appended rather than replaced, so the pages loaded so far
                    // accumulate in order.
                    favoritesList.addAll(response.body().getData().getList());
                    /* 从网络获取接口数据 */
                    updateView();
                    // The whole response body is cached, overwriting whatever page was cached
                    // before.
                    Base.getInstance().setCache(new Gson().toJson(response.body()));

                } else {
                    try {
                        // the cache holds one page, so only the first page falls back to it
                        JSONObject object = Base.getInstance().getDataObject();
                        if (object != null && page == 1) {
                            total = object.get("total").toString();
                            JSONArray array = object.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = (JSONObject) array.get(i);
                                Favorites favorites = new Favorites();
                                favorites.setNid(json.get("nid").toString());
                                try {
                                    // A missing "pic" only leaves the picture unset, while a
                                    // missing nid, content or in_date throws and is caught by the
                                    // outer handler, so the items added before that one remain but
                                    // updateView is not called.
                                    favorites.setPic(json.get("pic").toString());
                                } catch (JSONException e) {
                                    Log.d(TAG, "onFailure: " + e);
                                }
                                favorites.setContent(json.get("content").toString());
                                favorites.setIn_date(json.get("in_date").toString());
                                favoritesList.add(favorites);
                            }
                            /* 当网络服务返回异常状态时获取本地缓存数据 */
                            updateView();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: ", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<FavoritesApi> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());

                try {

                    JSONObject object = Base.getInstance().getDataObject();
                    // Same cache fallback as for a non-200 status: used only on page 1, and
                    // skipped when no cache object exists.
                    if (object != null && page == 1) {
                        total = object.get("total").toString();
                        JSONArray array = object.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = (JSONObject) array.get(i);
                            Favorites favorites = new Favorites();
                            favorites.setNid(json.get("nid").toString());
                            try {
                                favorites.setPic(json.get("pic").toString());
                            } catch (JSONException e) {
                                Log.d(TAG, "onFailure: " + e);
                            }
                            favorites.setContent(json.get("content").toString());
                            favorites.setIn_date(json.get("in_date").toString());
                            favoritesList.add(favorites);
                        }
                        /* 当网络请求失败时获取本地缓存数据 */
                        updateView();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }
            }
        });
    }


    /**
     * The header map is rebuilt before the adapter list is refilled, so the decoration and the
     * adapter see the same positions when notifyDataSetChanged runs.
     */
    private void updateView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
                list.clear();
                list.addAll(favoritesList);
                floatingItemDecoration.setKeys(keys);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void removeFavorite(Favorites favorites) {
        // Removing an item shifts every later position, so keys and date are cleared and init
        // rebuilds all headers from index 0.
        favoritesList.remove(favorites);
        keys.clear();
        date = "";
        updateView();
    }

    /**
     * Walks favoritesList and records a header wherever the date value changes, with "月" appended:
     * values A, A, B give keys {0: A月, 2: B月}. Because date carries over between calls, a rescan
     * after a new page rewrites the earlier headers with the same values and starts the next
     * page's check from the last value.
     */
    private void init() {
        for (int i = 0; i < favoritesList.size(); i++) {
            String temp = Base.getInstance().getDate(favoritesList.get(i).getIn_date());
            if (!date.equals(temp)) {
                keys.put(i, temp + "月");
                date = temp;
            }
        }
    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.favorites_recycler);
        adapter = new FavoritesAdapter(this, list);

        floatingItemDecoration = new FloatingItemDecoration(this, getResources().getColor(R.color.line), 1, 1);
        floatingItemDecoration.setKeys(keys);
        // The header height is 30 dp converted to pixels, so 60 px on a screen with density 2.0.
        floatingItemDecoration.setmTitleHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

        recyclerView.addItemDecoration(floatingItemDecoration);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        ImageButton button = findViewById(R.id.ibt_cancel);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // load the next page once scrolling stops at the end of the list
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With an empty list the last visible position is -1 and the count is 0, so -1
                    // >= -1 also holds and the next page is requested.
                    if (lastVisibleItem >= totalItemCount - 1) {
                        page++;
                        initData();

                    }
                }
            }
        });
    }

}
