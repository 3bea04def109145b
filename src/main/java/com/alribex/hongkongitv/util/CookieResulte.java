/*
 * Value object for one cache row. id starts at 0 and means something only after CookieDbUtil sets
 * it on insert or query. url is fixed at construction, while result and time can be replaced
 * before an update.
 */
package com.alribex.hongkongitv.util;

/**
 * One cached response: the request url, its body and when it was stored (ms).
 */
public class CookieResulte {
    private long id;
    private String url;
    private String result;
    private long time;

    public CookieResulte(String url, String result, long time) {
        this.url = url;
        this.result = result;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
