/*
 * Shows the signed-in user's name and avatar on a profile page and sends its menu rows to the
 * favorites, personal data, password or login screens. Each time the view is created it asks the
 * server for user info. A good reply fills the view and is written to Base's cache, while a bad
 * reply or a network failure falls back to Base's cached data object. The bottom button switches
 * between a login state and a logout state, and its label text is the only record of which state
 * is shown: updateView and onClick both read it. Logging out clears both preference stores and the
 * cookie stored for the user-info URL, then resets the view.
 */
package com.alribex.hongkongitv.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.api.UserApi;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.CookieDbUtil;
import com.alribex.hongkongitv.util.CookieResulte;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.RxBus;
import com.alribex.hongkongitv.view.activity.FavoritesActivity;
import com.alribex.hongkongitv.view.activity.LoginActivity;
import com.alribex.hongkongitv.view.activity.PasswordActivity;
import com.alribex.hongkongitv.view.activity.PersonalDataActivity;
import com.alribex.hongkongitv.view.base.BaseFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MyFragment extends BaseFragment implements View.OnClickListener {
    private String TAG = "MyFragment";
    private CircleImageView head;
    private TextView name;
    private RelativeLayout myFavorite;
    private RelativeLayout personalData;
    private RelativeLayout updatePassword;
    private ImageButton logout;
    private TextView logoutText;
    /**
     * Set from the hosting activity's task each time the view is created.
     */
    public int taskId;
    /**
     * Created lazily by getInstance and cleared in onDestroy, so the next getInstance call builds
     * a fresh fragment.
     */
    private static MyFragment instance;
    private Observable<Boolean> observable;

    public MyFragment() {

    }

    public static MyFragment getInstance() {
        if (instance == null)
            instance = new MyFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        taskId = getActivity().getTaskId();
        Log.d(TAG, "onCreateView: taskId--" + taskId);
        initView(view);

        // Runs on every view creation, so coming back to this page fetches the name and avatar
        // again.
        requestUserInfo();
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters under the same TAG key that initView registered with.
        RxBus.getInstance().unregister(TAG, observable);
        if (instance != null)
            instance = null;
        super.onDestroy();
    }

    private void initView(View view) {
        head = (CircleImageView) view.findViewById(R.id.img_head);
        name = (TextView) view.findViewById(R.id.text_name);
        myFavorite = (RelativeLayout) view.findViewById(R.id.my_favorite_layout);
        personalData = (RelativeLayout) view.findViewById(R.id.personal_data_layout);
        updatePassword = (RelativeLayout) view.findViewById(R.id.update_password_layout);
        logout = (ImageButton) view.findViewById(R.id.logout);
        logoutText = (TextView) view.findViewById(R.id.logout_text);

        // A uid of 0 means nobody is signed in, so the button starts in its login state. Otherwise
        // it stays as inflated until a successful updateView switches it.
        if (Base.getInstance().getUid() == 0) {
            btnLogin();
        }

        myFavorite.setOnClickListener(this);
        personalData.setOnClickListener(this);
        updatePassword.setOnClickListener(this);
        logout.setOnClickListener(this);

        observable = RxBus.getInstance().register(TAG);
        observable.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isLogin) throws Exception {
                isLogin.booleanValue();
            }
        });
    }

    /**
     * Builds the signed request. int_client carries the timestamp as an integer, str_server
     * carries Base's encrypted form of that timestamp, and uid goes along with them.
     * Integer.valueOf throws if the timestamp is not a decimal int.
     */
    public void requestUserInfo() {
        String time = Base.getInstance().getTimestamp();
        String serverCode = Base.getInstance().getEncryptTime(time);
        int uid = Base.getInstance().getUid();
        Map<String, Integer> clientCode = new HashMap<>();
        clientCode.put("int_client", Integer.valueOf(time));
        clientCode.put("uid", uid);
        Map<String, String> map = new HashMap<>();
        map.put("str_server", serverCode);

        Retrofit retrofit = HttpUtil.getRetrofit();
        // logout later sets this same path so that HttpUtil.getUrl points at the URL whose cookie
        // this request stored.
        HttpUtil.setMethod("api.php?mod=user&extra=get_user_info");
        IServices iServices = retrofit.create(IServices.class);
        Call<UserApi> mUserApiRespose = iServices.getUserInfoData(clientCode, map);
        mUserApiRespose.enqueue(new Callback<UserApi>() {
            @Override
            public void onResponse(Call<UserApi> call, Response<UserApi> response) {
                String username;
                String userHead;
                UserApi user;
                // Success needs a body with status 200. The whole reply is then serialized into
                // Base's cache, which the fallback branches read later.
                if (response.body() != null && response.body().getStatus() == 200) {
                    username = response.body().getData().getUsername();
                    userHead = response.body().getData().getFace();
                    updateView(username, userHead);
                    user = response.body();
                    Base.getInstance().setCache(new Gson().toJson(user));
                } else {
                    try {
                        // Fallback to the cached data object. A missing username or face key
                        // throws, is only logged, and leaves the view unchanged.
                        JSONObject jsonObject = Base.getInstance().getDataObject();
                        if (jsonObject != null) {
                            username = jsonObject.get("username").toString();
                            userHead = jsonObject.get("face").toString();
                            updateView(username, userHead);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: ", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<UserApi> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                // Same cache fallback as a non-200 reply, so an offline user still sees the last
                // known name and avatar.
                try {
                    JSONObject jsonObject = Base.getInstance().getDataObject();
                    if (jsonObject != null) {
                        String username = jsonObject.get("username").toString();
                        String userHead = jsonObject.get("face").toString();
                        updateView(username, userHead);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onResponse: ", e);
                }
            }
        });
    }

    /**
     * Does nothing once the fragment has no activity. Otherwise it posts the text, avatar and
     * button changes to the UI thread.
     */
    private void updateView(final String mname, final String face) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    name.setText(mname);
                    // Glide loads the face value, used as an image source, into the circular
                    // avatar.
                    Glide.with(MyFragment.this.getActivity())
                            .load(face)
                            .into(head);
                //按钮仍为登录时切换为退出
                    if (logoutText.getText().toString().equals(getString(R.string.login)))
                        btnLogout();
                }
            });
        }
    }

    /**
     * The three menu rows open their screen only for a signed-in user (uid not 0) and send
     * everyone else to LoginActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_favorite_layout:
                if (Base.getInstance().getUid() != 0) {
                    Intent favoriteIntent = new Intent(getActivity(), FavoritesActivity.class);
                    startActivity(favoriteIntent);
                } else
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.personal_data_layout:
                if (Base.getInstance().getUid() != 0) {
                    Intent intent = new Intent(getActivity(), PersonalDataActivity.class);
                    startActivity(intent);
                } else
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.update_password_layout:
                if (Base.getInstance().getUid() != 0) {
                    Intent intent = new Intent(getActivity(), PasswordActivity.class);
                    startActivity(intent);
                } else
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                break;

            case R.id.logout:
                // The button label picks the action: while it shows the login string the button
                // opens LoginActivity, otherwise it logs out.
                if (logoutText.getText().toString().equals(getString(R.string.login)))
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                else
                    logout();
                break;
        }
    }

    /**
     * Puts back the default name, the default avatar and the login button. It is skipped when the
     * fragment has no activity.
     */
    private void restoreView() {
        if (getActivity() != null) {
            name.setText(R.string.user_name);
            head.setImageResource(R.drawable.us_default_head_image);
            this.btnLogin();
        }
    }

    /**
     * Acts only while a uid is set. A second tap after the view has been reset therefore does
     * nothing.
     */
    private void logout() {
        if (Base.getInstance().getUid() != 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clears every key in the default SharedPreferences, not just login data, and then the
            // AppPreferences store as well.
            editor.clear();
            editor.apply();
            new AppPreferences(InitApplication.getContext()).clear();

            HttpUtil.setMethod("api.php?mod=user&extra=get_user_info");
            // The cookie is found by the user-info URL built from the path set just above.
            CookieResulte cookieResulte = CookieDbUtil.getInstance().queryCookieBy(HttpUtil.getUrl());
            CookieDbUtil.getInstance().deleteCookie(cookieResulte);
            Toast.makeText(getActivity(), getResources().getString(R.string.t_logout), Toast.LENGTH_SHORT).show();
            restoreView();
        }
    }

    /**
     * Login look: register image, login label and submit text color. onClick and updateView
     * compare against this label.
     */
    private void btnLogin() {
        logout.setImageResource(R.drawable.login_register_btn);
        logoutText.setText(R.string.login);
        logoutText.setTextColor(getResources().getColor(R.color.submitText));
    }

    /**
     * Logout look, applied by updateView once user data has been shown.
     */
    private void btnLogout() {
        logout.setImageResource(R.drawable.logout_btn);
        logoutText.setText(R.string.logout);
        logoutText.setTextColor(getResources().getColor(R.color.logoutText));
    }
}
