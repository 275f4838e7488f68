/*
 * Base for the OAD handlers: it holds the device service, callback, lifecycle state and a shared
 * image buffer, and reads an image stream into that buffer for subclasses, which implement
 * prepare, startProgramming, stop and release.
 */
package ble.oad;

import com.ixreno.ble.BleService;

import java.io.IOException;
import java.io.InputStream;

public abstract class OadHandler {
    protected OadType oadType;
    protected BleService bleService;
    /**
     * 0x80000 bytes is 512 KiB, the largest image a handler can load; longer streams are cut at
     * this size.
     */
    protected final byte[] imageBuffer = new byte[0x80000];
    protected OadCallback callback = null;
    protected OadState state = OadState.idle;

    protected OadHandler(BleService bleService, OadCallback callback) {
        this.bleService = bleService;
        this.callback = callback;
        // Every byte starts as 0xFF, so buffer positions past a loaded image stay 0xFF unless an
        // earlier, longer image filled them.
        for (int i = 0; i < imageBuffer.length; i++) imageBuffer[i] = -1;
    }

    /**
     * Reads the stream into imageBuffer until it is full or the stream ends, then closes it.
     * Returns the count read, or -1 for an empty stream.
     */
    protected int readImage(InputStream is) throws IOException {
        try {
            int readLen = is.read(imageBuffer, 0, imageBuffer.length);
            int n;
            while (readLen > 0 && readLen < imageBuffer.length
                    && (n = is.read(imageBuffer, readLen, imageBuffer.length - readLen)) != -1) {
                readLen += n;
            }
            return readLen;
        } finally {
            is.close();
        }
    }

    public OadState getState() {
        return state;
    }

    public boolean isProgramming() {
        return state == OadState.programming;
    }

    public abstract void prepare(String address, String imageFilePath, boolean isAsset);

    public abstract void release();

    public abstract void startProgramming(int option);

    public abstract void stop();
}
