// Stand-in for the push SDK's type-2 runnable: builds the message and parks it for the listeners.
package com.mob.elp.a;

import android.os.Bundle;

import com.mob.elp.PushMessage;

class a implements Runnable {
    private final b manager;
    private final Bundle msg;
    private final String workId;

    a(b manager, Bundle msg, String workId) {
        this.manager = manager;
        this.msg = msg;
        this.workId = workId;
    }

    public void run() {
        manager.d_2.put(workId, new PushMessage(msg));
    }
}
