package ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ixreno.ble.BleService;

import java.io.FileInputStream;
import java.io.IOException;

import app.gatt.GattUuids;
import app.util.HexUtil;
import ble3.BleGattCallback;

/**
 * Image update of targets that keep two images in their own flash (CC2541, CC2640 on-chip). The
 * image starts with a 16-byte header: crc0, crc1, ver, len (in 4-byte words), uid[4], res[4],
 * little endian. prepare loads the image and asks the target for the image it runs (0 written to
 * Image Identify; the target notifies its header). startProgramming writes the image's header to
 * Image Identify; the target then asks for each 16-byte block by notifying its index on Image
 * Block, and gets the index and the block back. A target that refuses the header notifies Image
 * Identify again.
 */
class OnChipOad extends OadHandler {
    private static final String TAG = "OnChipOad";
    static final int BLOCK_SIZE = 16;
    /** The status reported when the image is shorter than its header says, or is refused. */
    static final int STATUS_HEADER_MISMATCH = 0x0B;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic identifyChar;
    private BluetoothGattCharacteristic blockChar;
    private String address;
    private int imageLength;
    private int blockCount;
    private long startTime;

    OnChipOad(BleService bleService, OadCallback callback, OadType type) {
        super(bleService, callback);
        oadType = type;
        bleService.addGattCallback(gattCallback);
    }

    /** The bytes written to Image Identify: ver, len, uid and res. */
    byte[] headerToSend() {
        byte[] header = new byte[12];
        System.arraycopy(imageBuffer, 4, header, 0, header.length);
        return header;
    }

    /** Whether prepare asks the target for the image it runs before reporting prepared. */
    boolean asksImageInfo() {
        return true;
    }

    @Override
    public void prepare(String address, String imageFilePath, boolean isAsset) {
        if (state == OadState.programming || state == OadState.waitingImgInfo) {
            throw new IllegalStateException("Can't prepare() in " + state + " state.");
        }
        this.address = address;
        gatt = bleService.getGatt(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(GattUuids.OAD_SERVICE);
        if (service == null) {
            Log.e(TAG, "OAD not supported: " + address);
            callback.onError(address, 0x0D);
            return;
        }
        identifyChar = service.getCharacteristic(GattUuids.IMAGE_IDENTIFY);
        blockChar = service.getCharacteristic(GattUuids.IMAGE_BLOCK);
        int read = loadImage(imageFilePath, isAsset);
        imageLength = (HexUtil.bytesToInt(imageBuffer[7], imageBuffer[6])) * 4;
        blockCount = imageLength / BLOCK_SIZE;
        if (read < 16 || imageLength == 0 || read < imageLength) {
            Log.e(TAG, "Image too short: " + read + " of " + imageLength + " bytes");
            state = OadState.idle;
            callback.onError(address, STATUS_HEADER_MISMATCH);
            return;
        }
        bleService.setCharacteristicNotification(gatt, identifyChar, true);
        bleService.setCharacteristicNotification(gatt, blockChar, true);
        if (asksImageInfo()) {
            state = OadState.waitingImgInfo;
            bleService.write(gatt, identifyChar, new byte[]{0}, false);
        } else {
            state = OadState.prepared;
            callback.onPrepared(address);
        }
    }

    private int loadImage(String path, boolean isAsset) {
        try {
            return readImage(isAsset ? bleService.getAssets().open(path) : new FileInputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** The target paces the transfer by its block requests, so the option is not used. */
    @Override
    public void startProgramming(int option) {
        if (state != OadState.prepared) {
            throw new IllegalStateException("start programming in illegal state: " + state);
        }
        state = OadState.programming;
        startTime = System.currentTimeMillis();
        bleService.write(gatt, identifyChar, headerToSend(), false);
    }

    @Override
    public void stop() {
        if (state == OadState.programming) {
            state = OadState.interrupted;
            callback.onStopped(address, 0, imageLength, System.currentTimeMillis() - startTime);
        } else if (state != OadState.finished) {
            state = OadState.idle;
        }
    }

    @Override
    public void release() {
        bleService.removeGattCallback(gattCallback);
    }

    private void sendBlock(int index) {
        if (index >= blockCount) {
            return;
        }
        byte[] packet = new byte[2 + BLOCK_SIZE];
        packet[0] = (byte) index;
        packet[1] = (byte) (index >> 8);
        System.arraycopy(imageBuffer, index * BLOCK_SIZE, packet, 2, BLOCK_SIZE);
        bleService.write(gatt, blockChar, packet, false);
        callback.onBlockSent(packet);
        long elapsed = System.currentTimeMillis() - startTime;
        if (index == blockCount - 1) {
            state = OadState.finished;
            callback.onFinished(address, imageLength, elapsed);
        } else {
            callback.onProgress(address, (index + 1) * BLOCK_SIZE, imageLength, elapsed);
        }
    }

    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic c) {
            if (!address.equals(OnChipOad.this.address)) {
                return;
            }
            byte[] value = c.getValue();
            if (GattUuids.IMAGE_IDENTIFY.equals(c.getUuid())) {
                Log.i(TAG, "Image Identify Rx: " + HexUtil.toHex(value));
                if (state == OadState.waitingImgInfo) {
                    state = OadState.prepared;
                    callback.onPrepared(address);
                } else if (state == OadState.programming) {
                    state = OadState.idle;
                    callback.onError(address, STATUS_HEADER_MISMATCH);
                }
            } else if (GattUuids.IMAGE_BLOCK.equals(c.getUuid()) && state == OadState.programming
                    && value != null && value.length >= 2) {
                sendBlock(HexUtil.bytesToInt(value[1], value[0]));
            }
        }

        @Override
        public void onDisconnected(String address) {
            if (address.equals(OnChipOad.this.address)) {
                stop();
            }
        }
    };
}
