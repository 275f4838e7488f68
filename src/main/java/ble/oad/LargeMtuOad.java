/*
 * Updates a device's firmware over BLE by writing a loaded image, in blocks prefixed with their
 * index, to an OAD service's block characteristic. prepare finds the identify, block and control
 * characteristics, reads the image and starts a timed setup that enables notifications and raises
 * the MTU; the control point then reports the block size, the 22-byte header goes to the identify
 * characteristic, and a block response with index 0 makes the handler prepared. startProgramming
 * sends block 0, and each later block response names the index written next, until blockCount is
 * reached and stop reports the result.
 */
package ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import ble3.BleGattCallback;
import app.gatt.GattUuids;
import com.ixreno.ble.BleService;
import app.util.HexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

final class LargeMtuOad extends OadHandler {
    private static final String TAG = "LargeMtuOADProxy";

    /**
     * Found by initCharacteristics; writeControl skips its write while gatt or controlChar is
     * still null.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic identifyChar;
    private BluetoothGattCharacteristic blockChar;
    private BluetoothGattCharacteristic controlChar;
    /**
     * Runs SetupTask; while it is non-null scheduleSetup will not start a second setup.
     */
    private Timer setupTimer;
    /**
     * Runs ProgressTicker from startProgramming until cancelTimers cancels it.
     */
    private Timer progressTimer;
    private Timer idleTimer;
    private int programOption;
    private final ProgressState progress = new ProgressState();
    private final ImageIdentify imageIdentify = new ImageIdentify();
    /**
     * Counts block writes refused in a row; zeroed on an accepted write and at startProgramming.
     */
    private int retryCount = 0;
    /**
     * Bytes per block write including the 4-byte index, so each block carries blockSize - 4 image
     * bytes; replaced by the size the control point reports.
     */
    private int blockSize = 20;
    /**
     * Negotiated ATT MTU; reset to 23 on service discovery so setup step 2 requests 247 again on
     * each new connection.
     */
    private int mtu = 23;
    private final Object lock = new Object();


    /**
     * Registering here lets GATT events reach this handler from construction until release removes
     * the callback.
     */
    LargeMtuOad(BleService bleService, OadCallback callback) {
        super(bleService, callback);
        this.oadType = OadType.large_mtu_oad;
        bleService.addGattCallback(gattCallback);
    }

    /**
     * The task first runs 100 ms after scheduling and then every 200 ms, so steps 0, 1 and 2 run
     * at about 100, 300 and 500 ms and the fourth run ends the timer.
     */
    private void scheduleSetup(String address) {
        if (setupTimer == null) {
            setupTimer = new Timer();
            setupTimer.schedule(new SetupTask(address), 100, 200);
        }
    }

    private void writeControl(byte command) {
        if (gatt != null && controlChar != null) {
            controlChar.setValue(new byte[]{command});
            gatt.writeCharacteristic(controlChar);
        }
    }

    private void cancelSetup() {
        if (setupTimer != null) {
            setupTimer.cancel();
            setupTimer = null;
        }
    }

    /**
     * Used by stop and release so no ticker or setup task keeps running after the session ends.
     */
    private void cancelTimers() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer.purge();
        }
        cancelSetup();
    }

    /**
     * Byte 1 is a status and bytes 2 to 5 a little-endian block index; a response shorter than 6
     * bytes is logged and dropped.
     */
    private void handleBlockResponse(String address, byte[] data) {
        if (data.length < 6) {
            Log.e(TAG, "Image Block Write Response too short: " + data.length);
            return;
        }
        // Bytes 05 00 00 00 give index 5; with blockSize 244 each block holds 240 image bytes, so
        // the offset becomes 5 * 240 = 1200.
        int blockIndex = toLittleEndianInt(Arrays.copyOfRange(data, 2, 6));
        byte status = data[1];
        if (status == 0) {
            // Index 0 with success only counts during setup, where it moves the state to prepared
            // and calls onPrepared; while programming, block 0 was already sent by
            // startProgramming, so it is ignored.
            if (blockIndex == 0) {
                if (this.state == OadState.waitingImgInfo) {
                    this.state = OadState.prepared;
                    callback.onPrepared(address);
                }
            } else {
                // The index from the device replaces the local counter, so a block it asks for
                // again is rewritten from its own offset.
                progress.blockIndex = blockIndex;
                progress.offset = blockIndex * (blockSize - 4);
                writeNextBlock();
            }
            return;
        } else if (status == 0x0E) { // 14: download complete
            Log.i(TAG, "OAD image payload download complete. Enable image...");
            writeControl((byte) 4); // enable image
        } else {
            Log.e(TAG, "Image Block Write Response(" + status + "): " + OadStatus.getMessage(status));
        }
        // Reached after the enable command for 0x0E and for every other nonzero status, each
        // passed on with its raw status byte; only status 0 returns early.
        callback.onError(address, status);
    }

    /**
     * Dispatches by the command in the first byte; a message shorter than 2 bytes or with an
     * unlisted command is dropped.
     */
    private void handleControlResponse(String address, byte[] data) {
        if (data == null || data.length < 2) {
            return;
        }
        switch (data[0]) {
            case (byte) 0x01:
                if (data.length < 3) {
                    break;
                }
                // The size comes from bytes 1 and 2 via HexUtil.bytesToShort, masked to 0..65535.
                int size = HexUtil.bytesToShort(data[2], data[1]) & 0xFFFF;
                // Each block needs 4 index bytes plus at least one image byte; with exactly 4,
                // ProgressState.reset would divide by zero.
                if (size <= 4) {
                    Log.e(TAG, "Invalid block size: " + size);
                    break;
                }
                blockSize = size;
                // The header goes out only once the block size is known, so the block math in
                // startProgramming later uses the reported size.
                identifyChar.setValue(imageIdentify.raw);
                boolean success = gatt.writeCharacteristic(identifyChar);
                Log.e(TAG, "mBlockSize=" + blockSize + " Write Image Header: " + success);
                break;
            case (byte) 0x04:
                byte status = data[1];
                if (status == 0) {
                    Log.i(TAG, "Enable OAD image succeeded");
                } else {
                    Log.e(TAG, "Enable OAD image error(" + status + "): " + OadStatus.getMessage(status));
                }
                // The status, 0 included, is handed to onError, so the callback learns the enable
                // result there.
                callback.onError(address, status);
                break;
            case (byte) 0x05:
                Log.e(TAG, "Cancel OAD Response: status " + data[1]);
                break;
            // Block responses come through the control point and are decoded in
            // handleBlockResponse.
            case (byte) 0x12:
                handleBlockResponse(address, data);
                break;
        }
    }

    /**
     * Also switches all three characteristics to write-without-response; returns false, leaving
     * state untouched, when there is no connection or no OAD service.
     */
    private boolean initCharacteristics(String address) {
        gatt = bleService.getGatt(address);
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(GattUuids.OAD_SERVICE);
            if (service != null) {
                identifyChar = service.getCharacteristic(GattUuids.IDENTIFY_UUID);
                blockChar = service.getCharacteristic(GattUuids.BLOCK_UUID);
                controlChar = service.getCharacteristic(GattUuids.CONTROL_UUID);
                identifyChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                blockChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                controlChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                return true;
            } else {
                Log.e(TAG, "OAD not supported: " + gatt.getDevice().getAddress());
            }
        } else {
            Log.e(TAG, "设备未连接，无法升级：" + address);
        }
        return false;
    }

    /**
     * Reads at most imageBuffer.length (0x80000) bytes, until the buffer is full or the stream
     * ends. The header is parsed from the first 44 bytes. Returns the count read, or -1 on
     * IOException.
     */
    private int loadImage(String path, boolean isAsset) {
        try {
            InputStream is;
            if (isAsset) {
                is = bleService.getAssets().open(path);
            } else {
                File f = new File(path);
                is = new FileInputStream(f);
            }
            int readLen = readImage(is);
            // The header is taken from the buffer start, so if the stream held fewer than 44 bytes
            // the rest comes from what the buffer already held.
            imageIdentify.parse(Arrays.copyOfRange(imageBuffer, 0, 44));
            Log.e(TAG, "### readLen=" + readLen);
            // An empty stream also yields -1 from readImage, so prepare treats it like a read
            // failure.
            return readLen;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Combines bytes least significant first: {0x10, 0x27, 0x00, 0x00} gives 0x2710 = 10000.
     * Adding matches OR because the shifted bytes never overlap; a top byte of 0x80 or more makes
     * the result negative.
     */
    private int toLittleEndianInt(byte[] bytes) {
        int ret = 0;
        for (int i = 0; i < bytes.length; i++) {
            int temp = (bytes[i] & 0xFF) << (i * 8);
            ret += temp;
        }
        return ret;
    }

    /**
     * Writes the block at progress.blockIndex only while programming. On an accepted write it
     * advances index and offset and stops once the index reaches blockCount; a refused write
     * leaves both, so onCharacteristicChanged can resend the same block.
     */
    private void writeNextBlock() {
        if (isProgramming()) {
            int idx = progress.blockIndex;
            // An index or offset outside the image ends the session through stop, which treats it
            // as finished only if every block was sent.
            if (idx < 0 || idx >= progress.blockCount
                    || progress.offset < 0 || progress.offset >= imageIdentify.imageLength) {
                stop();
                return;
            }
            int dataSize = blockSize;
            // The last block is cut to what is left: imageLength 1000, blockSize 244 and offset
            // 960 give 960 + 240 > 1000, so dataSize = 1000 - 960 + 4 = 44.
            if (progress.offset + dataSize - 4 > imageIdentify.imageLength) {
                dataSize = imageIdentify.imageLength - progress.offset + 4;
            }
            byte[] buf = new byte[dataSize];
            //noinspection PointlessBitwiseExpression
            buf[0] = (byte) ((idx >> 0) & 0xFF);
            buf[1] = (byte) ((idx >> 8) & 0xFF);
            buf[2] = (byte) ((idx >> 16) & 0xFF);
            buf[3] = (byte) ((idx >> 24) & 0xFF);
            System.arraycopy(imageBuffer, progress.offset, buf, 4, dataSize - 4);
            blockChar.setValue(buf);
            if (gatt.writeCharacteristic(blockChar)) {
                retryCount = 0;
                progress.blockIndex += 1;
                progress.offset += blockSize - 4;
                if (callback != null) {
                    callback.onBlockSent(buf);
                    callback.onProgress(gatt.getDevice().getAddress(), progress.offset, imageIdentify.imageLength,
                            progress.elapsed);
                }
                if (progress.blockIndex != 0 && progress.blockIndex == progress.blockCount) {
                    stop();
                }
            } else {
                retryCount++;
                // More than 100 refusals in a row, with no accepted write between, end the
                // session.
                if (retryCount > 100) {
                    retryCount = 0;
                    Log.e(TAG, "已连续100次发送失败，终止升级！");
                    stop();
                }

            }
        }
    }

    /**
     * Only an in-progress prepare or transfer is refused, so prepare can be repeated from idle,
     * prepared, finished or interrupted. A failed lookup or image load leaves the state unchanged
     * without calling back; on success the handler waits in waitingImgInfo for the setup exchange.
     */
    @Override
    public void prepare(String address, String imageFilePath, boolean isAsset) {
        if (state == OadState.programming || state == OadState.waitingImgInfo) {
            throw new IllegalStateException("Can't prepare() in " + state + " state.");
        }

        boolean success = initCharacteristics(address);
        if (success) {
            int len = loadImage(imageFilePath, isAsset);
            if (len != -1) {
                state = OadState.waitingImgInfo;
                scheduleSetup(address);
            }
        }
    }

    /**
     * Removing the callback stops further device events from reaching this handler.
     */
    @Override
    public void release() {
        cancelTimers();
        bleService.removeGattCallback(gattCallback);
    }

    /**
     * Only prepared is accepted because progress.reset derives blockCount from the block size set
     * during setup; block 0 is written here, the rest when block responses or retries call
     * writeNextBlock.
     */
    @Override
    public void startProgramming(int option) {
        if (state == OadState.prepared) {
            state = OadState.programming;
            programOption = option;
            retryCount = 0;
            progress.reset();
            Log.e(TAG, "startProgramming()");
            progressTimer = new Timer();
            // The ticker adds 100 to elapsed every 100 ms, so elapsed is in milliseconds.
            progressTimer.scheduleAtFixedRate(new ProgressTicker(), 100, 100);
            writeNextBlock();
        } else {
            throw new IllegalStateException("start programming in illegal state: " + state
                    + ", you should start programming in prepared state by call prepare()");
        }
    }

    /**
     * All blocks sent means finished and onFinished; otherwise a running transfer becomes
     * interrupted and sends control command 5, any other state goes back to idle, and onStopped
     * reports the offset reached. Nothing is reported when gatt was never found.
     */
    @Override
    public void stop() {
        cancelTimers();
        if (gatt != null) {
            if (progress.blockIndex != 0 && progress.blockIndex == progress.blockCount) {
                state = OadState.finished;
                if (callback != null) {
                    callback.onFinished(gatt.getDevice().getAddress(), imageIdentify.imageLength,
                            progress.elapsed);
                }
            } else {
                if (state == OadState.programming) {
                    state = OadState.interrupted;
                    writeControl((byte) 5); // cancel
                } else {
                    state = OadState.idle;
                }
                if (callback != null) {
                    callback.onStopped(gatt.getDevice().getAddress(), progress.offset,
                            imageIdentify.imageLength, progress.elapsed);
                }
            }
        }
    }

    /**
     * Events are not filtered by address; the address is only used in logs and callback reports.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            byte[] data = characteristic.getValue();
            String hexStr = HexUtil.toHexString(data);
            if (GattUuids.IDENTIFY_UUID.toString().equals(uuid)) {
                Log.d(TAG, "Image Identify Rx: " + address + " [" + hexStr + "]");
                // The first byte of an identify reply is a status; 0 continues setup with control
                // command 3.
                byte status = data[0];
                if (status == 0) {
                    writeControl((byte) 3);
                } else {
                    Log.e(TAG, "Image Identify Error(" + status + "): " + OadStatus.getMessage(status));
                    callback.onError(address, status);
                }
            } else if (GattUuids.CONTROL_UUID.toString().equals(uuid)) {
                handleControlResponse(address, data);
            }
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic
                characteristic, int status) {
            String uuid = characteristic.getUuid().toString().substring(4, 8);
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicWrite() - status=" + status + ", len=" + data.length
                    + ", uuid=" + uuid + " -> " + HexUtil.toHexString(data));
            // A block write refused while the stack was busy is tried again once a write completes.
            if (retryCount > 0) {
                writeNextBlock();
            }
        }

        @Override
        public void onServicesDiscovered(String address) {
            // After service discovery the MTU counts as the default 23 until setup raises it.
            mtu = 23;
        }

        @Override
        public void onMtuChanged(String address, int mtu, int status) {
            // Only a successful change is stored; during setup it also asks for the block size,
            // which SetupTask step 2 leaves to this callback when the MTU is below 247.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onMtuChanged() - mtu=" + mtu + " , state=" + LargeMtuOad.this.state);
                LargeMtuOad.this.mtu = mtu;
                if (LargeMtuOad.this.state == OadState.waitingImgInfo) {
                    writeControl((byte) 1); // get block size
                }
            }
        }
    };

    /**
     * offset and blockIndex point at the next block to write; elapsed is in milliseconds and is
     * written from the ticker's thread.
     */
    private class ProgressState {
        int offset = 0;
        int blockIndex = 0;
        int blockCount = 0;
        int elapsed = 0;

        void reset() {
            offset = 0;
            blockIndex = 0;
            elapsed = 0;
            // Example: imageLength 1000, blockSize 244: blk = 240, 1000 / 240 = 4 with 40 left, so
            // blockCount = 5.
            int blk = blockSize - 4;
            blockCount = imageIdentify.imageLength / blk;
            if (imageIdentify.imageLength % blk > 0) {
                blockCount += 1;
            }
        }
    }

    /**
     * Decoded from the first 44 bytes of the image file; imageLength drives the block math and raw
     * is sent to the device, while the other fields only feed toString.
     */
    private class ImageIdentify {
        String identifyValue;
        int crc;
        byte bimVersion;
        byte headerVersion;
        ImageInfo imageInfo;
        String validation;
        int imageLength;
        int entryAddress;
        String softwareVersion;
        int endAddress;
        int headerLength;
        String wirelessTech;
        /**
         * Filled by parse from file bytes 0-7, 12, 13, 16-19, 24-27 and 32-35: 8 + 1 + 1 + 4 + 4 +
         * 4 = 22 bytes.
         */
        byte[] raw = new byte[22];

        void parse(byte[] data) {
            identifyValue = new String(Arrays.copyOfRange(data, 0, 8));
            System.arraycopy(data, 0, raw, 0, 8);
            crc = toLittleEndianInt(Arrays.copyOfRange(data, 8, 12));
            bimVersion = data[12];
            System.arraycopy(data, 12, raw, 8, 1);
            headerVersion = data[13];
            System.arraycopy(data, 13, raw, 9, 1);
            // Byte 15 prints before byte 14, so the two-byte value reads most significant first.
            wirelessTech = String.format("0x%02X%02X", data[15], data[14]);
            imageInfo = new ImageInfo(Arrays.copyOfRange(data, 16, 20));
            System.arraycopy(data, 16, raw, 10, 4);
            validation = HexUtil.toHexString(Arrays.copyOfRange(data, 20, 24)).replaceAll(" ", "");
            imageLength = toLittleEndianInt(Arrays.copyOfRange(data, 24, 28));
            System.arraycopy(data, 24, raw, 14, 4);
            entryAddress = toLittleEndianInt(Arrays.copyOfRange(data, 28, 32));
            softwareVersion = new String(Arrays.copyOfRange(data, 32, 36));
            System.arraycopy(data, 32, raw, 18, 4);
            endAddress = toLittleEndianInt(Arrays.copyOfRange(data, 36, 40));
            headerLength = toLittleEndianInt(Arrays.copyOfRange(data, 40, 42));
            Log.d(TAG, this.toString());
        }

        @Override
        public String toString() {
            return "OAD Image Identification Value: " + identifyValue + "\n" +
                    "CRC: " + String.format("%08x", crc) + "\n" +
                    "BIM Version: " + bimVersion + "\n" +
                    "Image Header Version: " + headerVersion + "\n" +
                    "Wireless Technology: " + wirelessTech + "\n" +
                    "Image Information: " + imageInfo + "\n" +
                    "Image Validation: " + validation + "\n" +
                    "Image Length: " + imageLength + "\n" +
                    "Program Entry Address: " + entryAddress + "\n" +
                    "Image Software Version: " + softwareVersion + "\n" +
                    "Image End Address: " + endAddress + "\n" +
                    "Header Length: " + headerLength;
        }
    }

    /**
     * Splits the four image-information bytes for log text; status bytes are compared as signed,
     * so cases -4, -2 and -1 match 0xFC, 0xFE and 0xFF.
     */
    private class ImageInfo {
        byte copyStatus;
        byte crcStatus;
        byte imageType;
        int imageNumber;

        ImageInfo(byte[] bytes) {
            copyStatus = bytes[0];
            crcStatus = bytes[1];
            imageType = bytes[2];
            // Masked so numbers 128 to 255 stay positive.
            imageNumber = bytes[3] & 0xFF;
        }

        String copyStatusText() {
            String s;
            switch (copyStatus) {
                case -4:
                    s = "Image copied";
                    break;
                case -2:
                    s = "Image to be copied to on-chip flash at location indicated in the image header";
                    break;
                case -1:
                    s = "Default status, no action needed";
                    break;
                default:
                    s = "Unknown Copy Status: 0x" + String.format("%02x", copyStatus);
            }
            return s;
        }

        String crcStatusText() {
            String s;
            switch (crcStatus) {
                case -4:
                    s = "CRC Invalid";
                    break;
                case -2:
                    s = "CRC Valid";
                    break;
                case -1:
                    s = "CRC Not Calculated Yet";
                    break;
                default:
                    s = "Unknown CRC Status: 0x" + String.format("%02x", crcStatus);
            }
            return s;
        }

        String imageTypeText() {
            String s;
            switch (imageType) {
                case 1:
                    s = "Application";
                    break;
                case 0:
                    s = "Persistent application (for On-chip OAD)";
                    break;
                case 2:
                    s = "Stack";
                    break;
                case 3:
                    s = "Application & Stack Merged";
                    break;
                case 7:
                    s = "App & Stack Combined (App/Stack_Library)";
                    break;
                case 4:
                    s = "Network Processor";
                    break;
                case 5:
                    s = "Reserved";
                    break;
                case 6:
                    s = "BIM";
                    break;
                default:
                    s = "Unknown Image Type: 0x" + String.format("%02x", imageType);
            }
            return s;
        }

        @Override
        public String toString() {
            return "ImgInfo [Image Copy Status: " + copyStatusText()
                    + ", CRC Status: " + crcStatusText()
                    + ", Image Type: " + imageTypeText()
                    + ", Image Number: " + this.imageNumber
                    + "]";
        }
    }

    /**
     * Each run does one step and then increments step, so steps 0, 1 and 2 go in order and the
     * next run ends the timer.
     */
    private class SetupTask extends TimerTask {
        int step;
        String address;

        SetupTask(String address) {
            this.address = address;
        }

        /**
         * Compares the locally held CCCD value with the enable value; a null value counts as
         * disabled because Arrays.equals returns false against null.
         */
        boolean isNotifyDisabled(BluetoothGattCharacteristic characteristic) {
            BluetoothGattDescriptor notifyDescriptor =
                    characteristic.getDescriptor(GattUuids.CCCD_UUID);
            Log.d(TAG, "isNotifyDisabled() - [" + HexUtil.toHexString(notifyDescriptor.getValue()) + "]");
            return !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifyDescriptor.getValue());
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    if (isNotifyDisabled(identifyChar)) {
                        boolean success = bleService.setCharacteristicNotification(gatt, identifyChar, true);
                        Log.d(TAG, "mCharIdentify Enable Notification: " + success);
                    }
                    break;
                case 1:
                    if (isNotifyDisabled(controlChar)) {
                        boolean success = bleService.setCharacteristicNotification(gatt, controlChar, true);
                        Log.d(TAG, "mCharControlPoint Enable Notification: " + success);
                    }
                    break;
                case 2:
                    // Below 247 the MTU is requested, and the block size is asked for later in
                    // onMtuChanged.
                    if (mtu < 247) {
                        Log.e(TAG, "requestMtu: " + 247);
                        bleService.requestMtu(address, 247);
                    } else {
                        Log.e(TAG, "writeCtrlCMD(CTRL_CMD_GET_BLOCK_SIZE)");
                        writeControl((byte) 1); // get block size
                    }
                    break;
                default:
                    // Cancelling the task and the timer and nulling setupTimer lets a later
                    // prepare schedule setup again.
                    cancel();
                    cancelSetup();
            }
            step++;
        }
    }

    private class ProgressTicker extends TimerTask {
        @Override
        public void run() {
            progress.elapsed += 100;
        }
    }
}
