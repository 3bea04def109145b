/*
 * Process-wide helper reached through a lazily created singleton. It stores the user id and reads
 * the language choice in default shared preferences. It also caches the last JSON reply per
 * HttpUtil URL in the cookie database, so getData and getDataObject can parse it again. Its
 * request helpers give a seconds timestamp, an HMAC-SHA1 signature and a Base64 JPEG encoding of
 * an image file, and it can also switch the app locale and format a month.
 */
package com.alribex.hongkongitv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alribex.hongkongitv.InitApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Base {

    private String TAG = "Base";

    private int top;
    private int cid;
    private int uid;
    public String type = "";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private String mlanguage;

    private static Base instance;

    /**
     * Public, so new Base() makes a separate object with its own fields; code that must share
     * state should use getInstance.
     */
    public Base() {
        NEWS_LIST_URL = "file:///android_asset/index.html";
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static Base getInstance(){
        if (instance == null){
            instance = new Base();
        }
        return instance;
    }

    public int getCid() {
        return this.cid;
    }
    public void setCid(int cid){
        this.cid = cid;
    }
    public int getTop() {
        return this.top;
    }
    public void setTop(int top) {
        this.top = top;
    }
    /**
     * Reads the stored "language" preference on every call, defaulting to "zh-TW" when unset, and
     * reduces it to one of two codes.
     */
    public String getLanguage() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
        String lang = sharedPreferences.getString("language", "zh-TW");
        if (lang.equals("zh-TW") || lang.equals("zh-HK")) {
            mlanguage = "us";
        } else {
            mlanguage = "zh_cn";
        }
        return mlanguage;
    }
    public void setLanguage(String language) {

    }
    /**
     * Always reads the stored value, not the uid field, so it survives restarts; it returns 0 if
     * setUid was never called.
     */
    public int getUid() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
        return sharedPreferences.getInt("uid", 0);
    }
    public void setUid(int uid) {
        this.uid = uid;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext());
        editor = sharedPreferences.edit();
        editor.putInt("uid", this.uid);
        // apply writes to disk asynchronously, but later getUid calls in this process already see
        // the new value.
        editor.apply();
    }

    /**
     * Keyed by the URL HttpUtil currently reports: the first result inserts a row, and later ones
     * overwrite result and time in place, so each URL keeps one row.
     */
    public void setCache(String result) {
        CookieDbUtil dbUtil = CookieDbUtil.getInstance();
        CookieResulte cookiesFromDb = dbUtil.queryCookieBy(HttpUtil.getUrl());

        long currentTime = System.currentTimeMillis();
        if (cookiesFromDb == null) {
            dbUtil.saveCookie(new CookieResulte(HttpUtil.getUrl(), result, currentTime));
        } else {
            cookiesFromDb.setResult(result);
            cookiesFromDb.setTime(currentTime);
            dbUtil.updateCookie(cookiesFromDb);
        }
    }

    public String getCache() {

        // Returns the raw text last saved for the current HttpUtil URL, or null when nothing is
        // cached.
        CookieResulte cookiesFromDb = CookieDbUtil.getInstance().queryCookieBy(HttpUtil.getUrl());
        if (cookiesFromDb != null) {
            return cookiesFromDb.getResult();
        } else {
            Log.d("基类", "getCache: " + "空");
            return null;
        }
    }

    private JSONObject dataObject = null;
    /**
     * Re-reads the cache on every call. On a cache miss it is null. JSONException is thrown if the
     * text has no "data" object.
     */
    public JSONObject getDataObject() throws JSONException {
        setDataObject();
        return this.dataObject;
    }

    /**
     * Parses the whole cached text and keeps only its "data" object; with no cache the field is
     * reset to null rather than keeping an older value.
     */
    public void setDataObject() throws JSONException {
        String json = getCache();

        Log.d("基类", "getData: " + json);

        if (json != null) {
            JSONObject jsonObject = new JSONObject(json);
            dataObject = jsonObject.getJSONObject("data");
        } else {
            dataObject = null;
        }

    }

    private JSONArray data = null;
    /**
     * Same as getDataObject but for replies whose "data" is an array; JSONException is thrown if
     * it is not.
     */
    public JSONArray getData() throws JSONException {
        setData();
        return this.data;
    }

    public void setData() throws JSONException {
        String json = getCache();

        Log.d("基类", "getData: " + json);

        if (json != null) {
            JSONObject jsonObject = new JSONObject(json);
            data = jsonObject.getJSONArray("data");
        } else {
            data = null;
        }

    }

    /**
     * Seconds since the epoch, truncated: 1234567 ms gives "1234".
     */
    public String getTimestamp(){
        long currentTime = System.currentTimeMillis();
        return String.valueOf(currentTime / 1000);
    }

    /**
     * content must be non-null. The method returns null for empty content and when the MAC cannot
     * be created. Otherwise it returns the HMAC-SHA1 of the content's bytes in the platform
     * default charset as Base64 without line breaks, so the 20-byte digest becomes 28 characters.
     */
    public String getEncryptTime(String content) {
        if (content.isEmpty()){
            return null;
        }
        SecretKeySpec signingKey = null;
        String result = null;
        try {
            signingKey =new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), "HmacSHA1");
            // 生成一个指定 Mac 算法 的 Mac 对象
            Mac mac = Mac.getInstance("HmacSHA1");
            // 用给定密钥初始化 Mac 对象
            mac.init(signingKey);
            // 完成 Mac 操作
            byte[] rawHmac = mac.doFinal(content.getBytes());
            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        }catch (NoSuchAlgorithmException e1) {
            Log.e(TAG, "getEncryptTime: ", e1);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "getEncryptTime: ", e);
        }

        return result;
    }

    /**
     * Re-encodes the image as JPEG at quality 40 before Base64, so the text is usually smaller
     * than the file; the DEFAULT flag inserts line breaks. Any failure returns null, including a
     * file that does not decode to a bitmap.
     */
    public String file2StrByBase64(String path){ //将文件转化为字符
        String strBase64 = null;
        try (FileInputStream in = new FileInputStream(path)) {     //将文件转化为输入流
            Bitmap bm = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();//创建ByteArrayOutputStream 对象
            bm.compress(Bitmap.CompressFormat.JPEG,40,baos);//输出到压缩流中,压缩质量为40
            byte[]bytes = baos.toByteArray();
            strBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
            baos.close();//关闭流
        } catch (Exception e) {
        }
        return strBase64;
    }

    /**
     * The context argument is not used; the application's resources are changed. Only "zh-TW"
     * selects Traditional Chinese, and any other value, e.g. "zh-HK", selects Simplified.
     */
    public void showLanguage(Context context, String language){
        Resources resources = InitApplication.getContext().getResources();//获得res资源对象
        Configuration config = resources.getConfiguration();//获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Log.d("语言设置", "showLanguage: " + language);
        Locale locale ;
        if (language.equals("zh-TW")){
            locale = Locale.TRADITIONAL_CHINESE;//繁体
        } else {
            locale  = Locale.SIMPLIFIED_CHINESE;  //简体
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        // From API 24 the locale list takes precedence over the single locale, so it is set as
        // well.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)){
            config.setLocales(new LocaleList(locale));
        }
        resources.updateConfiguration(config, dm);
    }

    /**
     * Assigned in the constructor to the bundled asset page index.html.
     */
    private final String NEWS_LIST_URL;

    public String getNewsListUrl () {
        return NEWS_LIST_URL;
    }

    /**
     * timestamp is in seconds, and appending "000" turns it into milliseconds, e.g. "60" becomes
     * 60000. Only the two-digit month is returned, in the device's default time zone. A
     * non-numeric string throws NumberFormatException.
     */
    public String getDate(String timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM");
        long lt = new Long(timestamp + "000");
        return formatter.format(lt);
    }

}
