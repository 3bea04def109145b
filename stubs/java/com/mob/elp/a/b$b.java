// Stand-in for the push SDK's retry runnable: takes one parked message and shows it.
package com.mob.elp.a;

import com.mob.elp.PushMessage;

import java.util.Iterator;

class b$b implements Runnable {
    private final b manager;

    b$b(b manager) {
        this.manager = manager;
    }

    public void run() {
        Iterator<String> iterator = manager.b_3.keySet().iterator();
        if (iterator.hasNext()) {
            String workId = iterator.next();
            PushMessage message = manager.b_3.remove(workId);
            b.a(manager, message, workId);
        }
    }
}
