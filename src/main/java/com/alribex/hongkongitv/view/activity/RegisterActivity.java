/*
 * Lets a new user sign up. register() checks the four fields in order, and only a full pass calls
 * requestRegister, which posts the username, email, password and language with a timestamp and a
 * value derived from it. On status 200 the returned uid is stored in Base, LoginActivity is
 * started and this screen closes. Other results show the server message for 302 or 304, a generic
 * failure, or a network error, depending on connectivity.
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
import android.widget.Toast;

import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.api.UserApi;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.view.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = "RegisterActivity";
    private Toolbar toolbar;
    private EditText uname;
    private EditText email;
    private EditText pwd;
    private EditText confirmPwd;
    private Button btn_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initView();
    }

    /**
     * Must follow setContentView. Only the register button gets a click listener.
     */
    private void initView(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        initToolBar(toolbar,getString(R.string.register));
        uname = (EditText)findViewById(R.id.edit_name);
        email = (EditText)findViewById(R.id.edit_email);
        pwd = (EditText)findViewById(R.id.edit_password);
        confirmPwd = (EditText)findViewById(R.id.edit_confirm_password);
        btn_register = (Button)findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register://注册
                register();
                break;
        }
    }

    /**
     * Fields are checked in screen order, and the first empty one gets focus and a red hint. The
     * passwords are compared as exact strings only after all four are non-empty. Example: with
     * every field filled but pwd "a1" and confirm "a2", only the mismatch toast shows.
     */
    private void register(){
        if (uname.getText().toString().isEmpty()){
            uname.requestFocus();
            uname.setHintTextColor(Color.RED);
        }else if (email.getText().toString().isEmpty()){
            email.requestFocus();
            email.setHintTextColor(Color.RED);
        }else if (pwd.getText().toString().isEmpty()){
            pwd.requestFocus();
            pwd.setHintTextColor(Color.RED);
        } else if (confirmPwd.getText().toString().isEmpty()) {
            confirmPwd.requestFocus();
            confirmPwd.setHintTextColor(Color.RED);
        }else if(!pwd.getText().toString().equals(confirmPwd.getText().toString())) {
            Toast.makeText(RegisterActivity.this,
                    getResources().getString(R.string.t_pwd_different), Toast.LENGTH_SHORT).show();
        }else{
            // The current text of each field is passed in, so the request uses values as of this
            // click.
            requestRegister(uname.getText().toString(),email.getText().toString(),pwd.getText().toString());
        }
    }

    /**
     * Unlike the password and profile requests, no uid is sent. lang goes in both the URL and the
     * form.
     */
    private void requestRegister(String name, String eml, String password){
        String t_int_client = Base.getInstance().getTimestamp();
        String str_server = Base.getInstance().getEncryptTime(t_int_client);
        String lang = Base.getInstance().getLanguage();

        Map<String, Integer> queryData = new HashMap<>();
        // The timestamp must parse as an int, or Integer.valueOf throws before the call is made.
        queryData.put("int_client", Integer.valueOf(t_int_client));

        Map<String, String> formData = new HashMap<>();
        formData.put("str_server", str_server);
        formData.put("lang", lang);
        formData.put("username", name);
        formData.put("email", eml);
        formData.put("pwd", password);

        Retrofit retrofit = HttpUtil.getRetrofit();
        String method = "api.php?mod=user&extra=reg&lang="+lang;

        // Sets the shared static HttpUtil path, so it has to come before the call is created.
        HttpUtil.setMethod(method);
        IServices iServices = retrofit.create(IServices.class);
        Call<UserApi> call = iServices.getRegData(queryData,formData);
        call.enqueue(new Callback<UserApi>() {
            @Override
            public void onResponse(Call<UserApi> call, Response<UserApi> response) {
                if(response.body() != null && response.body().getStatus() == 200){
                    Toast.makeText(RegisterActivity.this,
                            getResources().getString(R.string.t_register_success), Toast.LENGTH_SHORT).show();
                    // The uid is stored in Base before LoginActivity starts. finish() then drops
                    // this screen, so Back from login does not return to the filled form.
                    Base.getInstance().setUid(response.body().getUid());
                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                    finish();
                }else {
                    // Connectivity decides the message only after a bad response. Online means the
                    // server refused the sign-up.
                    if(NetWorkUtil.isNetWorkConnected(RegisterActivity.this)){//网络是否可用
                        // Only 302 and 304 show the server's info text. Any other status, or a
                        // null body, shows the generic failure.
                        if(response.body() != null && (response.body().getStatus() == 302 || response.body().getStatus() == 304)){
                            Toast.makeText(RegisterActivity.this,response.body().getInfo(), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(RegisterActivity.this,
                                    getResources().getString(R.string.t_register_fail), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(RegisterActivity.this,
                                getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserApi> call, Throwable t) {
                Log.d(TAG, "onFailure: "+t.getMessage());
                // No response arrived here, so there is no server message. The toast depends only
                // on connectivity.
                if(NetWorkUtil.isNetWorkConnected(RegisterActivity.this)){//网络是否可用
                    Toast.makeText(RegisterActivity.this,
                            getResources().getString(R.string.t_register_fail), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(RegisterActivity.this,
                            getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
