// Stand-in for the push SDK's public API: the listener that registered ids receive messages on.
package com.mob.elp;

public class MobELP {
    public interface PushMessageListener {
        void messageReceived(PushMessage message);
    }
}
