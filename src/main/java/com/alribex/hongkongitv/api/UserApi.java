/*
 * Parsed user response: status, message text and a top-level uid, with username, face and email
 * nested under data. The email has no getter, so it is filled in but cannot be read from outside.
 */
package com.alribex.hongkongitv.api;

public class UserApi {
    private int status;
    private String info;
    private int uid;
    private Data data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public int getUid() {
        return uid;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String username;
        private String face;
        private String email;

        public String getUsername() {
            return username;
        }

        public String getFace() {
            return face;
        }
    }
}
