/*
 * Tab that lists the index categories in a four-column grid. On view creation it points HttpUtil
 * at the category path for the current language and reads the data through Base, and the parsed
 * entries replace the contents of the list the adapter holds. With no data it shows an error
 * layout. Tapping it while online fetches the categories with Retrofit, stores the response via
 * Base.setCache and reruns the parse. A static instance backs getInstance and is cleared in
 * onDestroy.
 */
package com.alribex.hongkongitv.view.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.adapter.ColumnAdapter;
import com.alribex.hongkongitv.api.ColumnApi;
import com.alribex.hongkongitv.bean.Column;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.util.RxBus;
import com.alribex.hongkongitv.view.ColumnItemDecoration;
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

public class ColumnFragment extends BaseFragment {
    private String TAG = "ColumnFragment";
    /**
     * Shared instance handed out by getInstance; null after onDestroy, so the next call creates a
     * new fragment.
     */
    private static ColumnFragment instance = null;
    private RecyclerView recyclerView;
    private ColumnAdapter adapter;
    private List<Column> columnList;
    /**
     * Id of the hosting activity's task, captured in onCreateView.
     */
    public int taskId;
    private RelativeLayout errorLayout;
    private Observable<Boolean> observable;

    public ColumnFragment() {

    }

    public static ColumnFragment getInstance() {
        if (instance == null) {
            instance = new ColumnFragment();
        }
        return instance;
    }

    /**
     * The adapter keeps this exact list object; updateView refills it in place, so the adapter
     * sees the new items without being replaced.
     */
    private List<Column> list=new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_column, container, false);
        //获取当前界面的taskId
        taskId = getActivity().getTaskId();
        Log.d(TAG, "onCreateView: taskId--" + taskId);
        initView(view);
        initData();
        return view;
    }


    @Override
    public void onDestroy() {
        // Unregisters the stream registered under the same TAG in initView.
        RxBus.getInstance().unregister(TAG,observable);
        if (instance != null) {
            instance = null;
        }
        super.onDestroy();
    }

    private void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.column_recyler);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_web);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ColumnAdapter(list);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ColumnItemDecoration(20,1));

        observable=RxBus.getInstance().register(TAG);
        observable.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if(aBoolean==true){

                }
            }
        });
    }

    private void initData() {
        // The category path, with the current language, is set before Base.getData is read.
        HttpUtil.setMethod("api.php?mod=index&extra=cat&lang=" + Base.getInstance().getLanguage());
        try {
            final JSONArray data = Base.getInstance().getData();
            if (data != null) {
                columnList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObject = (JSONObject) data.get(i);
                    Column column = new Column();
                    // Each element needs a "cid" that parses as an int and a "name"; e.g.
                    // {"cid":"7","name":"A"} becomes a Column with cid 7 and name A. A missing key
                    // or non-numeric cid throws, is caught below and logged, and the grid keeps
                    // its previous items.
                    column.setCid(Integer.valueOf(jsonObject.get("cid").toString()));
                    column.setName(jsonObject.get("name").toString());
                    columnList.add(column);
                }
                updateView();
            } else {
                // No data: hide the grid and show the retry layout; a tap does nothing while
                // offline.
                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetWorkUtil.isNetWorkConnected(getActivity())) {
                            //有网络时重新请求数据
                            requestCat();
                        }
                    }
                });


            }
        } catch (Exception e) {
            Log.e(TAG, "initData: ", e);
        }

    }

    private void updateView() {
        // A detached fragment has no activity, so the update is dropped.
        if (getActivity() == null) {
            return;
        }
        // The swap and notify run on the UI thread whichever thread calls updateView.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list.clear();
                list.addAll(columnList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void requestCat() {
        String timestamp = Base.getInstance().getTimestamp();
        String str_server = Base.getInstance().getEncryptTime(timestamp);
        String lang = Base.getInstance().getLanguage();
        Map<String, Integer> int_client = new HashMap<>();
        // The timestamp string must parse as an Integer, or NumberFormatException is thrown before
        // any request is sent.
        int_client.put("int_client", Integer.valueOf(timestamp));
        Map<String, String> str_server_lang = new HashMap<>();
        str_server_lang.put("str_server", str_server);
        str_server_lang.put("lang", lang);

        Retrofit retrofit = HttpUtil.getRetrofit();
        HttpUtil.setMethod("api.php?mod=index&extra=cat&lang=" + lang);

        retrofit.create(IServices.class).getCatData(int_client, str_server_lang).enqueue(new Callback<ColumnApi>() {
            @Override
            public void onResponse(Call<ColumnApi> call, Response<ColumnApi> response) {
                // Only a body with status 200 is cached and shown; other responses and failures
                // leave the error layout up so the user can tap again.
                if (response.body() != null && response.body().getStatus() == 200) {
                    //缓存数据
                    Gson gson = new Gson();
                    // The body is serialized back to JSON, stored through Base.setCache, and
                    // initData then reparses it to rebuild the grid.
                    Base.getInstance().setCache(gson.toJson(response.body()));
                    initData();
                    //当且仅当获取到数据时，关闭无网界面
                    errorLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ColumnApi> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
            }
        });
    }


}
