package com.alribex.hongkongitv.util;

import android.os.Handler;
import android.os.Looper;

import com.alribex.hongkongitv.InitApplication;
import com.alribex.hongkongitv.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client and remembers the last request path, whose full url is the cache key.
 */
public class HttpUtil {
    private static String method = "";

    public static Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks on the main thread, as on a device
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .build();
    }

    public static void setMethod(String method) {
        HttpUtil.method = method;
    }

    public static String getUrl() {
        return getBaseUrl() + method;
    }

    private static String getBaseUrl() {
        return InitApplication.getContext().getString(R.string.api_url);
    }
}
