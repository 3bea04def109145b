/*
 * OkHttp interceptor that saves each response body it sees as text in the cookie database. The row
 * is keyed by the URL given at construction, not by the request's own URL. It lets the request
 * run, buffers the full body, reads a copy, and inserts or updates the row. It then returns the
 * original response untouched, so callers can still read the body.
 */
package com.alribex.hongkongitv.util;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class CookieInterceptor implements Interceptor {
    private String url;
    private CookieDbUtil dbUtil = CookieDbUtil.getInstance();
    public CookieInterceptor(String url) {
        this.url = url;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        //获取request
        Request request = chain.request();
        //获取response
        Response response = chain.proceed(request);
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        // Loads the whole body into memory, so the buffer holds all of it before it is read.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        //获取内容
        Charset charset = Charset.forName("UTF-8");
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            // The charset is UTF-8 unless the Content-Type header names another.
            charset = contentType.charset(charset);
        }
        // Reading a clone leaves the original buffer unconsumed for whoever reads the response
        // next.
        String bodyString = buffer.clone().readString(charset);

        CookieResulte cookiesFromDb = null;

        Log.d("缓存", "intercept: " +"url"+url);
        cookiesFromDb = dbUtil.queryCookieBy(url);
        long currentTime = System.currentTimeMillis();
        // The first body for this URL inserts a row; later bodies overwrite its result and time,
        // so there is one row per URL.
        if (cookiesFromDb == null) {

            cookiesFromDb = new CookieResulte(url ,bodyString, currentTime);
            dbUtil.saveCookie(cookiesFromDb);
        }else {
            cookiesFromDb.setResult(bodyString);
            cookiesFromDb.setTime(currentTime);
            dbUtil.updateCookie(cookiesFromDb);
        }
        Log.d("缓存", "intercept: " + cookiesFromDb.getResult());
        return response;
    }
}
