/*
 * Logs a user in with a name and password. login checks that both fields are filled before
 * requestLogin sends the credentials with a timestamp and its encrypted form. On status 200 it
 * stores the returned uid if it differs, posts true on RxBus, asks MyFragment to reload user info
 * and closes. Otherwise it shows the server's message for statuses 302 and 304, a generic failure,
 * or a network error when offline.
 */
package com.alribex.hongkongitv.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.api.UserApi;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.util.RxBus;
import com.alribex.hongkongitv.view.base.BaseActivity;
import com.alribex.hongkongitv.view.fragment.MyFragment;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText uname;
    private EditText upwd;
    private Button btnLogin;
    private TextView register;
    private TextView forgerPwd;

    private Toolbar toolbar;

    private String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();

    }

    private void initView() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolBar(toolbar, getString(R.string.login));
        uname = ((EditText) findViewById(R.id.edit_name));
        upwd = ((EditText) findViewById(R.id.edit_password));
        btnLogin = ((Button) findViewById(R.id.btn_login));
        register = ((TextView) findViewById(R.id.register));

        btnLogin.setOnClickListener(this);
        register.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.register:
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                // Login finishes after starting registration, so pressing back there does not
                // return to this screen.
                finish();
                break;
        }
    }

    private void login() {
        // Only the first empty field is flagged, by focusing it and turning its hint red; the
        // request is sent only when both fields hold text.
        if (uname.getText().toString().isEmpty()) {
            uname.requestFocus();
            uname.setHintTextColor(Color.RED);
        } else if (upwd.getText().toString().isEmpty()) {
            upwd.requestFocus();
            upwd.setHintTextColor(Color.RED);
        } else {
            requestLogin(uname.getText().toString(), upwd.getText().toString());
        }
    }

    private void requestLogin(String username, String password) {

        String timestamp = Base.getInstance().getTimestamp();
        String enTime = Base.getInstance().getEncryptTime(timestamp);
        String language = Base.getInstance().getLanguage();
        Map<String, Integer> map = new HashMap();
        // The timestamp is sent as an integer and must be numeric, or Integer.valueOf throws; the
        // credentials travel in the string map with the encrypted time and language.
        map.put("int_client", Integer.valueOf(timestamp));
        Map<String, String> map1 = new HashMap();
        map1.put("str_server", enTime);
        map1.put("lang", language);
        map1.put("username", username);
        map1.put("pwd", password);

        Retrofit retrofit = HttpUtil.getRetrofit();
        HttpUtil.setMethod("api.php?mod=user&extra=reg&lang=" + language);
        IServices iServices = retrofit.create(IServices.class);
        iServices.getLoginData(map, map1).enqueue(new Callback<UserApi>() {
            @Override
            public void onResponse(Call<UserApi> call, final Response<UserApi> response) {
                if (response.body() != null && response.body().getStatus() == 200) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.t_login_success), Toast.LENGTH_SHORT).show();
                    Log.d("用户uid", "onResponse:本地 " + Base.getInstance().getUid());
                    Log.d("用户uid", "onResponse:返回 " + response.body().getUid());
                    // The stored uid is overwritten only when the server returns a different one.
                    if (Base.getInstance().getUid() != response.body().getUid()) {
                        Log.d("用户uid", "onResponse:修改 ");
                        Base.getInstance().setUid(response.body().getUid());
                    }
                    // Notifies RxBus subscribers that the user is now logged in, and MyFragment
                    // then reloads user info before this screen closes.
                    RxBus.getInstance().post(true);
                    MyFragment.getInstance().requestUserInfo();
                    finish();
                } else {
                    // A failed login is reported as a network error when the device is offline;
                    // otherwise statuses 302 and 304 show the server's own info text and any other
                    // result, including an empty body, shows the generic failure.
                    if (NetWorkUtil.isNetWorkConnected(LoginActivity.this)) {
                        if (response.body() != null && (response.body().getStatus() == 302 | response.body().getStatus() == 304)) {
                            Toast.makeText(LoginActivity.this, response.body().getInfo(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.t_login_fail), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(Call<UserApi> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                // A transport failure shows the same two messages, chosen by whether the device is
                // still connected.
                if (NetWorkUtil.isNetWorkConnected(LoginActivity.this)) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.t_login_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
