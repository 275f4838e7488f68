/*
 * Worker thread with its own Looper. It hands byte arrays posted from any thread to a
 * ByteListener, one at a time and in posting order, on this thread.
 */
package app.update;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * @d Message thread
 *
 **/
public class MessageThread extends Thread {
    private final ByteListener listener;
    private volatile Handler handler;
    private volatile boolean quitRequested;

    public MessageThread( ByteListener listener) {
        this.listener = listener;
    }

    static ByteListener getListener( MessageThread obj) {
        return obj.listener;
    }

    public void quitLooper() {
        quitRequested = true;
        if (handler != null) {
            handler.getLooper()
                .quit();
        }
    }

    public void post( byte[] data) {
        // Data posted before run has created the handler is dropped.
        if (handler != null) {
            handler.obtainMessage(0, data)
                .sendToTarget();
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage( Message msg) {
                getListener(MessageThread.this)
                    .onBytes((byte[]) msg.obj);
            }
        };
        // Skips the loop when quitLooper ran before the handler existed, so the thread can end.
        if (!quitRequested) {
            Looper.loop();
        }
    }

    public interface ByteListener {
        void onBytes( byte[] data);
    }
}
