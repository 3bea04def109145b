/*
 * Lets a signed-in user set a new password. onCreate binds the views, and the update button runs
 * local checks in update(). Only when both fields are filled and equal does requestUpdatePwd send
 * the new password, together with a timestamp, a value derived from it and the uid. A status of
 * 200 wipes the stored preferences and closes the screen. Any other result shows the server's own
 * message for 302 or 304, a generic failure, or a network error, chosen by whether the device is
 * online.
 */
package com.alribex.hongkongitv.view.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.api.UserApi;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.view.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 修改密码界面
 */
public class PasswordActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = "PasswordActivity";
    private Toolbar toolbar;
    private EditText pwd;
    private EditText confirmPwd;
    private Button btnUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        initView();
    }

    /**
     * Must run after setContentView in onCreate, because findViewById only finds views once the
     * layout is set. The screen registers itself as the only click listener, on the update button.
     */
    private void initView(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        initToolBar(toolbar,getString(R.string.change_password));
        pwd = (EditText)findViewById(R.id.password);
        confirmPwd = (EditText)findViewById(R.id.confirm_password);
        btnUpdate = (Button)findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update://提交修改
                update();
                break;
        }
    }

    /**
     * The checks stop at the first failing rule. An empty field gets focus and a red hint, with no
     * toast. The two passwords are compared as exact strings only after both are non-empty, so
     * "abc" and "abc " differ and show the mismatch toast. Only a full pass sends a request.
     */
    private void update(){
        if (pwd.getText().toString().isEmpty()){
            pwd.requestFocus();
            pwd.setHintTextColor(Color.RED);
        } else if (confirmPwd.getText().toString().isEmpty()) {
            confirmPwd.requestFocus();
            confirmPwd.setHintTextColor(Color.RED);
        }else if(!pwd.getText().toString().equals(confirmPwd.getText().toString())) {
            Toast.makeText(PasswordActivity.this,
                    getResources().getString(R.string.t_pwd_different), Toast.LENGTH_SHORT).show();
        }else{
            Log.d(TAG, "update: 修改密码");
            requestUpdatePwd();
        }
    }

    /**
     * The uid comes from Base, so it must already be set. The timestamp string must be a decimal
     * that fits in an int, or Integer.valueOf throws before any request is built.
     */
    private void requestUpdatePwd(){
        String t_int_client = Base.getInstance().getTimestamp();
        String str_server = Base.getInstance().getEncryptTime(t_int_client);
        int uid = Base.getInstance().getUid();

        Map<String, Integer> queryData = new HashMap<>();
        queryData.put("int_client", Integer.valueOf(t_int_client));

        Map<String, String> formData = new HashMap<>();
        formData.put("str_server", str_server);
        formData.put("uid", uid+"");
        formData.put("pwd", pwd.getText().toString());

        Retrofit retrofit = HttpUtil.getRetrofit();
        // The endpoint path goes through HttpUtil.setMethod, which is static and shared. Every
        // screen here sets its own path just before creating its call, so setMethod has to stay
        // ahead of create and getUpdatePwdData.
        String method = "api.php?mod=user&extra=update_pwd";

        HttpUtil.setMethod(method);
        IServices iServices = retrofit.create(IServices.class);
        Call<UserApi> call = iServices.getUpdatePwdData(queryData,formData);
        call.enqueue(new Callback<UserApi>() {
            @Override
            public void onResponse(Call<UserApi> call, Response<UserApi> response) {
                // Success needs both a parsed body and status 200. A null body, such as from an
                // HTTP error, falls through to the failure branch.
                if(response.body() != null && response.body().getStatus() == 200){
                    Toast.makeText(PasswordActivity.this,
                            getResources().getString(R.string.t_update_success), Toast.LENGTH_SHORT).show();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
                    SharedPreferences.Editor editor = sp.edit();
                    // clear() wipes every key in the default and tray preferences, not just password
                    // data. apply() writes them in the background before the screen closes.
                    editor.clear();
                    editor.apply();
                    // Both stores are cleared before finish() closes the screen.
                    new AppPreferences(InitApplication.getContext()).clear();
                    finish();
                }else {
                    // Connectivity is checked only after a bad response. Online means the server
                    // refused the change; offline means a network error message.
                    if(NetWorkUtil.isNetWorkConnected(PasswordActivity.this)){//网络是否可用
                        // Only statuses 302 and 304 show the server's info text. Any other status,
                        // or a null body, shows the generic failure string.
                        if(response.body() != null && (response.body().getStatus() == 302 || response.body().getStatus() == 304)){
                            Toast.makeText(PasswordActivity.this,response.body().getInfo(), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(PasswordActivity.this,
                                    getResources().getString(R.string.t_update_fail), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(PasswordActivity.this,
                                getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserApi> call, Throwable t) {
                // This runs when no HTTP response arrived at all. It uses the same online and
                // offline split as a bad response, minus the server-message case.
                Log.d(TAG, "onFailure: "+t.getMessage());
                if(NetWorkUtil.isNetWorkConnected(PasswordActivity.this)){//网络是否可用
                    Toast.makeText(PasswordActivity.this,
                            getResources().getString(R.string.t_update_fail), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(PasswordActivity.this,
                            getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
