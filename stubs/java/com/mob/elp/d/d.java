// Stand-in for the push SDK's logger.
package com.mob.elp.d;

import android.util.Log;

public class d {
    private static final d instance = new d();

    public static d a() {
        return instance;
    }

    public void a(Throwable t) {
        Log.w("ELP", t.toString(), t);
    }
}
