/*
 * Parsed result of an image upload: a status, the server's message in info, and a string in data.
 */
package com.alribex.hongkongitv.api;

public class UploadFaceApi {
    private int status;
    private String info;
    private String data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public String getData() {
        return data;
    }
}
