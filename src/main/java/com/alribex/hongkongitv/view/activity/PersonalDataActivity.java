/*
 * Edits the user's name, email and avatar. On open, init fills the fields and avatar from the user
 * JSON already held by Base. Tapping the avatar row opens the gallery, and onActivityResult stores
 * the picked file's path and previews it. On submit, a picked image is first uploaded as a base64
 * data URI and the face value the server returns goes to requestEditUser. With no new image, the
 * existing face value is sent unchanged. The path and face fields carry this state between the
 * gallery result, init and submit. A successful edit asks MyFragment's instance to reload user
 * info and closes the screen.
 */
package com.alribex.hongkongitv.view.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.api.UploadFaceApi;
import com.alribex.hongkongitv.api.UserApi;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.NetWorkUtil;
import com.alribex.hongkongitv.view.base.BaseActivity;
import com.alribex.hongkongitv.view.fragment.MyFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 个人资料界面
 */
public class PersonalDataActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = "PersonalDataActivity";
    //相册请求码
    private final int IMAGE_REQUEST_CODE = 2;
    private Toolbar toolbar;
    private CircleImageView headPortrait;
    private EditText uname;
    private EditText email;
    private Button update;
    private RelativeLayout headLayout;
    /**
     * Starts as null and is set only by a gallery pick. Once non-null, submit uploads the image
     * before editing. A pick whose URI can't be resolved to a file path sets it back to null.
     */
    private String path = null;
    /**
     * Avatar value read in init; it stays null if the user JSON is missing or lacks the key.
     */
    private String face = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data);
        initView();
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this screen's gallery request with RESULT_OK is handled. A cancelled pick leaves
        // path as it was.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                Uri originalUri = data.getData();        //获得图片的uri
                // Opening the stream throws IOException for an unreadable URI, and that skips both
                // the path update and the preview. try-with-resources closes the stream either
                // way.
                try (InputStream in = getContentResolver().openInputStream(originalUri)) {
                    BitmapFactory.decodeStream(in);
                }
                path = getRealPathFromUri(PersonalDataActivity.this,originalUri);//获取路径
                //设置头像
                Glide.with(PersonalDataActivity.this)
                        .load(path)
                        .into(headPortrait);
            } catch (IOException e) {
                Log.e(TAG, "onActivityResult: " + e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_update://更新提交
                update();
                break;
            // The gallery result comes back to onActivityResult under IMAGE_REQUEST_CODE.
            case R.id.head_layout://设置头像
                //利用Intent打开系统中的图库程序
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, IMAGE_REQUEST_CODE);
                break;
        }
    }

    private void initView(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        initToolBar(toolbar,getString(R.string.personal_data));
        headLayout = (RelativeLayout)findViewById(R.id.head_layout);
        headPortrait = (CircleImageView)findViewById(R.id.head_portrait);
        update = (Button)findViewById(R.id.btn_update);
        uname = (EditText)findViewById(R.id.edit_name);
        email = (EditText)findViewById(R.id.edit_email);
        headLayout.setOnClickListener(this);
        update.setOnClickListener(this);
    }

    /**
     * No request is sent here. The shared HttpUtil path is set, then the fields are filled from
     * the user JSON Base already holds. JSONObject.get throws on a missing key, and the catch
     * swallows it. So if "username" or "email" is missing, face may already be assigned while the
     * fields stay empty.
     */
    private void init(){
        try {
            String method = "api.php?mod=user&extra=get_user_info";
            HttpUtil.setMethod(method);
            JSONObject data = Base.getInstance().getDataObject();
            if(data != null){
                face = data.get("face").toString();
                updateView(data.get("username").toString(),data.get("email").toString());
                Log.d(TAG, "init: "+face);
            }
        } catch (Exception e) {
            Log.e(TAG, "onResponse: ",e);
        }
    }

    /**
     * Loads the face field, not a parameter, so face must be assigned before this is called, as
     * init does.
     */
    private void updateView(String name,String eml){
        uname.setText(name);
        email.setText(eml);
        Log.d(TAG, "updateView: "+face);
        Glide.with(PersonalDataActivity.this)
                .load(face)
                .into(headPortrait);
    }

    /**
     * Name and email must both be non-empty, and the first empty one gets focus and a red hint.
     * The value of path then picks the flow: upload then edit, or edit only with the current face.
     */
    private void update(){
        Log.d(TAG, "update: 修改资料");
        if (uname.getText().toString().isEmpty()){
            uname.requestFocus();
            uname.setHintTextColor(Color.RED);
        }else if (email.getText().toString().isEmpty()) {
            email.requestFocus();
            email.setHintTextColor(Color.RED);
        }else{
            Log.d(TAG, "update: path---"+path);
            Log.d(TAG, "update: face---"+face);
            if(path != null){
                requestUpload(path);
            }else{
                requestEditUser(face);
            }
        }
    }

    /**
     * The upload form is built as an OkHttp FormBody, unlike the map-based edit request, and
     * int_client is sent as the raw timestamp string. If base64 encoding throws, the error is only
     * logged and strBase64 stays null. Java string concatenation then makes pic the prefix
     * followed by the text "null", and the upload is still sent.
     */
    private void requestUpload(String path){
        String t_int_client = Base.getInstance().getTimestamp();
        String str_server = Base.getInstance().getEncryptTime(t_int_client);
        int uid = Base.getInstance().getUid();
        String strBase64_start = "data:image/jpeg;base64,";
        String strBase64 = null;
        try {
            strBase64 = Base.getInstance().file2StrByBase64(path);
        } catch (Exception e) {
            Log.e(TAG, "requestUpload: ",e);
        }
        // The result is a data URI such as "data:image/jpeg;base64,<encoded file>".
        String strBase64_end = strBase64_start + strBase64;

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("int_client",t_int_client);
        bodyBuilder.add("uid",uid+"");
        bodyBuilder.add("str_server",str_server);
        bodyBuilder.add("pic",strBase64_end);

        FormBody body = bodyBuilder.build();

        Retrofit retrofit = HttpUtil.getRetrofit();
        String method = "api.php?mod=user&extra=upload_face";
        // This overwrites the shared HttpUtil path, so it must come before this call is created.
        // requestEditUser later sets its own path before its call.
        HttpUtil.setMethod(method);
        IServices iServices = retrofit.create(IServices.class);
        Call<UploadFaceApi> call = iServices.getUploadFaceData(body);
        call.enqueue(new Callback<UploadFaceApi>() {
            @Override
            public void onResponse(Call<UploadFaceApi> call, Response<UploadFaceApi> response) {
                Log.d(TAG, "onResponse: "+response.body());
                if(response.body() != null && response.body().getStatus() == 200){
                    // The edit is chained inside the upload's success callback. The profile is
                    // then updated only after the server has accepted the image, using the face
                    // value it returned.
                    requestEditUser(response.body().getData());
                }else {
                    if(NetWorkUtil.isNetWorkConnected(PersonalDataActivity.this)){//网络是否可用
                        if(response.body() != null && (response.body().getStatus() == 302 || response.body().getStatus() == 304)){
                            Toast.makeText(PersonalDataActivity.this,response.body().getInfo(), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(PersonalDataActivity.this,
                                    getResources().getString(R.string.t_upload_fail), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(PersonalDataActivity.this,
                                getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadFaceApi> call, Throwable t) {
                Log.d(TAG, "onFailure: "+t.getMessage());
                if(NetWorkUtil.isNetWorkConnected(PersonalDataActivity.this)){//网络是否可用
                    Toast.makeText(PersonalDataActivity.this,
                            getResources().getString(R.string.t_upload_fail), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(PersonalDataActivity.this,
                            getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * lang is sent both in the URL and in the form. The name and email are read from the fields at
     * call time.
     */
    private void requestEditUser(String face){
        // face is either the value from init or the one returned by the upload. Both timestamp
        // values are made fresh here, so a chained call does not reuse the upload's pair.
        String t_int_client = Base.getInstance().getTimestamp();
        String str_server = Base.getInstance().getEncryptTime(t_int_client);
        String lang = Base.getInstance().getLanguage();
        int uid = Base.getInstance().getUid();
        String eml = email.getText().toString();

        Map<String, Integer> queryData = new HashMap<>();
        // Integer.valueOf throws if the timestamp doesn't fit in an int, before anything is sent.
        queryData.put("int_client", Integer.valueOf(t_int_client));

        Map<String, String> formData = new HashMap<>();
        formData.put("str_server", str_server);
        formData.put("lang", lang);
        formData.put("uid", uid+"");
        formData.put("username", uname.getText().toString());
        formData.put("face", face);
        formData.put("email", eml);

        Retrofit retrofit = HttpUtil.getRetrofit();
        String method = "api.php?mod=user&extra=edit_user&lang="+lang;

        HttpUtil.setMethod(method);
        IServices iServices = retrofit.create(IServices.class);
        Call<UserApi> call = iServices.getEditUserData(queryData,formData);
        call.enqueue(new Callback<UserApi>() {
            @Override
            public void onResponse(Call<UserApi> call, Response<UserApi> response) {
                if(response.body() != null && response.body().getStatus() == 200){
                    Toast.makeText(PersonalDataActivity.this,
                            getResources().getString(R.string.t_update_success), Toast.LENGTH_SHORT).show();
                    // Reaches MyFragment through its static getInstance and calls requestUserInfo
                    // before finish() closes this screen.
                    MyFragment.getInstance().requestUserInfo();
                    finish();
                }else {
                    if(NetWorkUtil.isNetWorkConnected(PersonalDataActivity.this)){//网络是否可用
                        if(response.body() != null && (response.body().getStatus() == 302 || response.body().getStatus() == 304)){
                            Toast.makeText(PersonalDataActivity.this,response.body().getInfo(), Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(PersonalDataActivity.this,
                                    getResources().getString(R.string.t_update_fail), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(PersonalDataActivity.this,
                                getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserApi> call, Throwable t) {
                Log.d(TAG, "onFailure: "+t.getMessage());
                // This runs only when no HTTP response arrived. Online versus offline picks the
                // message, and no server text is available here.
                if(NetWorkUtil.isNetWorkConnected(PersonalDataActivity.this)){//网络是否可用
                    Toast.makeText(PersonalDataActivity.this,
                            getResources().getString(R.string.t_update_fail), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(PersonalDataActivity.this,
                            getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 通过uri获取文件的绝对路径
     */
    private static String getRealPathFromUri(Context context, Uri uri) {

        String path = null;
        String scheme = uri.getScheme();
        if (scheme == null)
            path = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row or column was found.
                cursor.close();
            }
        }

        return path;
    }

}
