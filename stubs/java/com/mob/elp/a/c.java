// Stand-in for the push SDK's type-1 runnable: builds the message from the Bundle and loads its images to show it.
package com.mob.elp.a;

import android.os.Bundle;

import com.mob.MobSDK;
import com.mob.elp.PushMessage;

class c implements Runnable {
    private final b manager;
    private final Bundle msg;
    private final String workId;

    c(b manager, Bundle msg, String workId) {
        this.manager = manager;
        this.msg = msg;
        this.workId = workId;
    }

    public void run() {
        b.a(manager, MobSDK.getContext(), new PushMessage(msg), workId);
    }
}
