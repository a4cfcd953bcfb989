/*
 * Holds one handler; cancelPending passes a null token, which makes removeCallbacksAndMessages
 * drop every queued callback and message.
 */
package tr.net.lorlabex.instagramanalysis.api;

import android.os.Handler;

/**
 * Cancels the messages and callbacks still pending on a handler.
 */
public class MessageCanceller {

    private final Handler handler;

    public MessageCanceller(Handler handler) {
        this.handler = handler;
    }

    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }
}
