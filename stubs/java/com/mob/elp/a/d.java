// Stand-in for the push SDK's image callback: shows the message once its images are loaded.
package com.mob.elp.a;

import com.mob.elp.PushMessage;

class d implements Runnable {
    private final b manager;
    private final PushMessage message;
    private final String workId;

    d(b manager, PushMessage message, String workId) {
        this.manager = manager;
        this.message = message;
        this.workId = workId;
    }

    public void run() {
        b.a(manager, message, workId);
    }
}
