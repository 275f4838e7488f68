package oad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Posts a message with a data bundle to a UI handler; the handlers read "extra_value" from it.
 */
public final class MessageSender {

    private MessageSender() { }

    public static void send(Handler handler, int what, Bundle data) {
        Message message = handler.obtainMessage(what);
        message.setData(data);
        handler.sendMessage(message);
    }

    public static void sendMessage(Handler handler, int what, Bundle data) {
        send(handler, what, data);
    }
}
