// Stand-in for the push SDK's message, built from a pushed Bundle.
package com.mob.elp;

import android.os.Bundle;

import java.util.ArrayList;

public class PushMessage {
    public String title;
    public String content;
    public Unfold unfold = new Unfold();

    public static class Unfold {
        public int showType;
        public String image;
        public ArrayList<String> images;
    }

    public PushMessage(Bundle msg) {
        title = msg.getString("title");
        content = msg.getString("content");
        unfold.showType = msg.getInt("showType");
        unfold.image = msg.getString("image");
        unfold.images = msg.getStringArrayList("images");
    }
}
