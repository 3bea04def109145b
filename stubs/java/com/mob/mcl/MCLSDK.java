// Stand-in for the push SDK's message channel: the receiver interface and the messages it holds by work id.
package com.mob.mcl;

import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

public class MCLSDK {
    /** Messages held by work id until the receiver is done with them. */
    public static final ConcurrentHashMap<String, Bundle> msgs = new ConcurrentHashMap<String, Bundle>();

    public interface ELPMessageListener {
        boolean messageReceived(Bundle msg);
    }

    public static void deleteMsg(String workId) {
        msgs.remove(workId);
    }
}
