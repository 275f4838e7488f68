package ble.oad;

import com.ixreno.ble.BleService;

public abstract class OadHandler {
    protected OadType oadType;
    protected BleService bleService;
    /**
     * Holds 0x80000 (512 KiB). Images are read in one pass, so larger files are cut off.
     */
    protected final byte[] imageBuffer = new byte[0x80000];
    protected OadCallback callback = null;
    protected OadState state = OadState.idle;

    protected OadHandler(BleService bleService, OadCallback callback) {
        this.bleService = bleService;
        this.callback = callback;
        // Bytes beyond the loaded image stay 0xFF.
        for (int i = 0; i < imageBuffer.length; i++) imageBuffer[i] = -1;
    }

    public OadState getState() {
        return state;
    }

    public boolean isProgramming() {
        return state == OadState.programming;
    }

    public abstract void prepare2(String address, String imageFilePath, boolean isAsset);

    public abstract void release();

    public abstract void startProgramming2(int option);

    public abstract void stop();
}
