/*
 * Runs a firmware image transfer to one connected device over the OAD GATT service, using its
 * identify, block and status characteristics. prepare() finds those characteristics, reads the
 * image file into imageBuffer and parses its 16-byte header. A notify timer then enables
 * notifications and writes that header to the identify characteristic. The device's reply on the
 * block characteristic is handled under lock; it sets the packet size and moves the state to
 * prepared. startProgramming() then starts one timer that writes packets of 16-byte blocks at a
 * fixed period and another that reports progress every 100 ms, until stop() reports finished or
 * stopped to the callback.
 */
package ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import ble3.BleGattCallback;
import app.gatt.GattUuids;
import app.util.HexUtil;

import com.ixreno.ble.BleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

final class R2OadProxy extends OadHandler {

    private static final String TAG = "CC26xxR2OADProxy";
    private static final String NEW_LINE = "\n";

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic identifyChar;
    private BluetoothGattCharacteristic blockChar;
    private BluetoothGattCharacteristic statusChar;
    /**
     * Bytes per block packet: a 2-byte block index followed by 16-byte blocks. It starts at one
     * block (18) and only grows, from the length the device reports in handleImageBlock.
     */
    private int payloadSize = 16 + 2;
    /**
     * Reset to 23 on disconnect and set on each successful MTU change. Packet sizes come from
     * payloadSize instead.
     */
    private int mtu = 23;
    /**
     * Milliseconds between block packets. Timer.scheduleAtFixedRate rejects a period of zero or
     * less, so it must be positive when programming starts.
     */
    private int period;
    /**
     * Counts consecutive failed block writes. A successful write resets it to zero.
     */
    private int failCount;

    /**
     * cancelTimers cancels progressTimer and blockTimer without clearing them. startProgramming
     * always creates new ones, because a cancelled Timer cannot schedule again.
     */
    private Timer progressTimer;
    private Timer blockTimer;
    private Timer notifyTimer;

    private final TransferState transferState =  new TransferState();
    private final ImageHeader imageHeader = new ImageHeader();

    /**
     * Serializes the header write and state change in NotifyEnableTask with reply handling in
     * handleImageBlock.
     */
    private final Object lock = new Object();

    R2OadProxy(BleService bleService, OadCallback callback, OadType type) {
        super(bleService, callback);
        oadType = type;
        progressTimer = null;
        blockTimer = null;
        gatt = null;
        failCount = 0;
        // release() passes this same callback to removeGattCallback.
        this.bleService.addGattCallback(gattCallback);
    }

    /**
     * Registered in the constructor and removed in release(). Image block values are handled under
     * lock, and a nonzero status value stops the transfer.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            if(GattUuids.IMAGE_IDENTIFY.toString().equals(uuid)) {
                Log.e(TAG, "CC26xx OAD Image Identify Rx: " + address + " [" + HexUtil.toHex(characteristic.getValue()) + "]");
            } else if(GattUuids.IMAGE_BLOCK.toString().equals(uuid)) {
                Log.e(TAG, "TI_OAD_Image_Block mState=" + state);
                synchronized (lock) {
                    handleImageBlock(address, characteristic);
                }
            } else if(GattUuids.IMAGE_STATUS.toString().equals(uuid)) {
                // Only the first byte is read, as an unsigned value from 0 to 255.
                int status = characteristic.getValue()[0] & 0xFF;
                if(status == 0) {
                    Log.i(TAG, "CC26xx OAD Image Status: " + address + "[" + "OAD succeeded" + "]");
                } else {
                    Log.e(TAG, "CC26xx OAD Image Status: " + address + "[" + OadStatus.getMessage(status) + "]");
                    stop();
                }
                // Both branches reach callback.onError with the raw status, zero included; only
                // the nonzero branch calls stop().
                callback.onError(address, status);
            }
        }
        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            // In a 128-bit UUID string such as 0000xxxx-..., characters 4 to 7 hold the 16-bit
            // short form.
            String shortUuid = uuid.substring(4, 8);
            Log.d(TAG, "onCharacteristicWrite() - uuid=0x" + shortUuid + ", status=" + status + " >>> " + HexUtil.toHex(characteristic.getValue()));
        }
        @Override
        public void onDescriptorRead(String address, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "### onDescriptorRead() - " + descriptor.getUuid() + ", status=" + status + " [" + HexUtil.toHex(descriptor.getValue()) + "]");
        }
        @Override
        public void onDisconnected(String address) {
            mtu = 23;
        }
        @Override
        public void onMtuChanged(String address, int mtu, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                R2OadProxy.this.mtu = mtu;
                Log.i(TAG, "onMtuChanged() - mtu=" + mtu);
            }
        }
    };

    @Override
    public void prepare(String address, String path, boolean isAssetsPath) {
        // Throws while a transfer or the header reply is pending. Any other state, including
        // prepared, allows preparing again.
        if(state == OadState.programming || state == OadState.waitingImgInfo) {
            throw new IllegalStateException("Can't prepare() in " + state + " state.");
        }
        // Notifications start only if the service was found and the image loaded. Otherwise the
        // method returns without any callback, and the state is unchanged.
        if(initGatt(address) && loadImage(path, isAssetsPath) != -1) {
            enableNotifications(address);
        }
    }

    @Override
    public void release() {
        cancelTimers();
        bleService.removeGattCallback(gattCallback);
    }

    @Override
    public void startProgramming(int period) {
        if(state != OadState.prepared)
            throw new IllegalStateException("start programming in illegal state: " + state
                            + ", you should start programming in prepared state by call prepare()");
        // The state is set before the timers start, so the first BlockWriteTask tick already runs
        // in programming state.
        state = OadState.programming;
        if(this.period != period) {
            this.period = period;
        }
        startProgramming();
    }

    @Override
    public void stop() {
        // Cancelling first keeps timer tasks from writing or reporting after the final callback.
        cancelTimers();
        // Without a prepared gatt, no state change or callback happens.
        if(gatt == null) {
            return;
        }

        // Finished only when at least one block exists and all were sent. For example, blockCount
        // 0 with blockIndex 0 falls through to the stopped branch.
        if(transferState.blockIndex != 0 && transferState.blockIndex == transferState.blockCount) {
            state = OadState.finished;
            if(callback != null) {
                String address = gatt.getDevice().getAddress();
                callback.onFinished(address, transferState.blockCount * 16, transferState.elapsed);
            }
        }
        else {
            // A running transfer becomes interrupted; stopping in any other state returns to idle.
            if(state == OadState.programming) {
                state = OadState.interrupted;
            } else {
                state = OadState.idle;
            }
            if(callback != null) {
                String address = gatt.getDevice().getAddress();
                // offset counts bytes already written, and blockCount * 16 gives the image size in
                // bytes.
                callback.onStopped(address, transferState.offset, transferState.blockCount * 16, transferState.elapsed);
            }
        }
    }

    private void cancelNotifyTimer() {
        if(notifyTimer != null) {
            notifyTimer.cancel();
            notifyTimer = null;
        }
    }

    /**
     * Used by stop() and release(); this also clears notifyTimer, so a later prepare can start a
     * new notify sequence.
     */
    private void cancelTimers() {
        if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }
        if(blockTimer != null) {
            blockTimer.cancel();
            blockTimer.purge();
        }
        cancelNotifyTimer();
    }


    /**
     * Acts only while waiting for the header reply. Block values in other states are ignored.
     */
    private void handleImageBlock(String address, BluetoothGattCharacteristic characteristic) {

        if(state == OadState.waitingImgInfo) {
            byte[] data = characteristic.getValue();
            Log.e(TAG,"CC26xx OAD Block:  " + HexUtil.toHex(data));
            // Block index 0 in the first two bytes is taken as the device's answer to the header.
            if(data[0] == 0 && data[1] == 0) {
                if(data.length == 4) {
                    // Bytes 2 and 3 hold the device's block data length, masked to unsigned. Two
                    // bytes are added for the block index that starts each packet.
                    int len = (int) HexUtil.bytesToShort(data[3], data[2]) & 0xFFFF;
                    len += 2; //这里需要 +2
                    // Example: a reported length of 240 gives 242, larger than 18, so packets
                    // carry (242 - 2) / 16 = 15 blocks. A reported 16 gives 18 and leaves the size
                    // unchanged.
                    if(len > payloadSize) {
                        payloadSize = len;
                    }
                    Log.d(TAG, "mPayloadSize=" + payloadSize);
                }
                // Block notifications are no longer needed once the packet size is known.
                boolean s = bleService.setCharacteristicNotification(gatt, blockChar, false);
                Log.e(TAG, "关闭mCharBlock Notify: " + s);
                state = OadState.prepared;
                callback.onPrepared(address);
            }
        }

    }

    /**
     * Returns true only when the device is connected and offers the OAD service. Both failure
     * paths just log and return false.
     */
    private boolean initGatt(String address) {
        gatt = bleService.getGatt(address);
        if(gatt != null) {
            BluetoothGattService service = gatt.getService(GattUuids.OAD_SERVICE);
            if(service != null) {
                identifyChar = service.getCharacteristic(GattUuids.IMAGE_IDENTIFY);
                blockChar = service.getCharacteristic(GattUuids.IMAGE_BLOCK);
                statusChar = service.getCharacteristic(GattUuids.IMAGE_STATUS);
                // Writes without response let the block timer send packets without waiting for an
                // acknowledgement of each one.
                identifyChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                blockChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                return true;
            } else {
                Log.e(TAG, "OAD not supported: " + gatt.getDevice().getAddress());
            }
        } else {
            Log.e(TAG, "设备未连接，无法升级：" + address);
        }
        return false;
    }

    //////////////// Internal definitions //////////////////


    private class TransferState {
        /**
         * offset is in bytes and blockIndex in 16-byte blocks. Both advance together, so offset
         * equals blockIndex * 16 after every successful write.
         */
        int offset;
        short blockIndex;
        short blockCount;
        int elapsed;
        TransferState() {
            offset = 0;
            blockIndex = 0;
            blockCount = 0;
            elapsed = 0;
        }
        void reset() {
            offset = 0;
            blockIndex = 0;
            elapsed = 0;
            // Example: a header len of 8192 gives 2048 blocks, reported as 2048 * 16 = 32768
            // bytes.
            blockCount = (short) (imageHeader.len / 4);
        }
    }

    private class ImageHeader {
        short crc0;
        short crc1;
        short ver;
        int len;
        byte[] uid;
        short addr;
        byte imgType;
        byte[] raw;

        ImageHeader() {
            uid = new byte[4];
            raw = new byte[16];
        }

        /**
         * Header layout: crc0 at bytes 0-1, crc1 at 2-3, ver at 4-5, len at 6-7, uid at 8-11, addr
         * at 12-13, imgType at 14; byte 15 is not read. Each 16-bit field passes the higher-index
         * byte first to bytesToShort.
         */
        void parse() {
            byte[] raw = this.raw;
            crc0 = HexUtil.bytesToShort(raw[1], raw[0]);
            crc1 = HexUtil.bytesToShort(raw[3], raw[2]);
            ver = HexUtil.bytesToShort(raw[5], raw[4]);
            len = HexUtil.bytesToShort(raw[7], raw[6]);
            uid[0] = raw[8];
            uid[1] = raw[9];
            uid[2] = raw[10];
            uid[3] = raw[11];
            addr = HexUtil.bytesToShort(raw[13], raw[12]);
            imgType = raw[14];

            Log.d(TAG, toString());
        }

        @Override
        public String toString() {
            // crc1 and the raw bytes are left out. uid is decoded with the platform default
            // charset.
            return "ImgHdr.len = " + len + NEW_LINE + "ImgHdr.ver = " + ver + NEW_LINE +
                    "ImgHdr.uid = " + new String(uid) + NEW_LINE +
                    "ImgHdr.addr = " + addr + NEW_LINE +
                    "ImgHdr.imgType = " + imgType + NEW_LINE +
                    "ImgHdr.crc0 = " + String.format("%04x", crc0);
        }

    }

    ////////////////////////////////////////////////////////////////////
    // Loading Image File
    ///////////////////////////////////////////////////////////////////
    private int loadImage(String source, boolean isAssetsPath) {
        try {
            InputStream is;
            if(isAssetsPath) {
                is = bleService.getAssets().open(source);
            } else {
                File file = new File(source);
                is = new FileInputStream(file);
            }

            // This returns the count read until the buffer is full or the stream ends, or -1 on
            // IOException. prepare treats only -1 as failure.
            int readLen = readImage(is);
            // The header is the first 16 bytes of the loaded image, and the same bytes are later
            // sent whole to the identify characteristic.
            System.arraycopy(imageBuffer, 0, imageHeader.raw, 0, imageHeader.raw.length);
            imageHeader.parse();
            Log.e(TAG, "### readLen=" + readLen);
            return readLen;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void writeNextBlock() {
        if(isProgramming()) {
            int blockIndex = transferState.blockIndex;
            // Reached when all blocks went out or blockCount is zero; stop() then reports finished
            // or stopped.
            if(blockIndex >= transferState.blockCount) {//升级结束或失败
                stop();
                return;
            }

            final int maxMtu = payloadSize;
            // Whole blocks per full packet. Example: payloadSize 18 gives 1 and 242 gives 15.
            final int blockNumberInMtu = (maxMtu - 2) / 16;
            int offset = transferState.offset;
            int bytesLeft = transferState.blockCount * 16 - offset;
            int blockNumberInOffset = 0;
            // Rounds up, so a partial final block still counts as one block.
            if(bytesLeft % 16 > 0) {
                blockNumberInOffset = bytesLeft / 16 + 1;
            } else {
                blockNumberInOffset = bytesLeft / 16;
            }

            // the last packet only carries the remaining blocks
            int mtu = blockNumberInOffset < blockNumberInMtu ? (blockNumberInOffset * 16 + 2) : maxMtu;

            // Example with 15 blocks per packet and 20 blocks total: the first packet is 242 bytes
            // with 15 blocks. The second has 80 bytes left, so it carries 5 blocks in 5 * 16 + 2 =
            // 82 bytes.
            final int dataLen = mtu - 2;
            final int blockNumber = dataLen / 16;

            byte[] buffer = new byte[mtu];
            // The packet starts with the index of its first block, low byte first.
            buffer[0] = HexUtil.lowByte((short) blockIndex);
            buffer[1] = HexUtil.highByte((short) blockIndex);

            // Reads blockNumber * 16 bytes from imageBuffer at offset; arraycopy throws if
            // imageBuffer is shorter. A full packet whose payloadSize - 2 is not a multiple of 16
            // keeps zero bytes after its last block.
            for(int i = 0; i < blockNumber; i++) {
                System.arraycopy(imageBuffer, offset, buffer, 2 + i * 16, 16);
                blockIndex++;
                offset += 16;
            }

            blockChar.setValue(buffer);
            boolean rs = gatt.writeCharacteristic(blockChar);
            // Progress advances only after writeCharacteristic accepts the packet.
            if(rs) {
                if(callback != null) {
                    callback.onBlockSent(buffer);//这里没有发送失败的回调
                }
                failCount = 0;
                transferState.blockIndex = (short) blockIndex;
                transferState.offset = offset;

                // Stops on the tick that sends the last block instead of waiting for the next one.
                if(blockIndex != 0 && blockIndex == transferState.blockCount) {
                    stop();
                }
            } else {//发送失败
                // A failed write leaves blockIndex and offset unchanged, so the next tick resends
                // the same blocks. The 101st consecutive failure stops the transfer as
                // interrupted.
                failCount++;
                if(failCount > 100) {//连续发送失败100次，则终止升级
                    failCount = 0;
                    Log.e(TAG, "已连续" + 100 + "次发送失败，终止升级！");
                    stop();
                }
            }
        }//end isProgramming
    } //end writeNextBlock

    private void startProgramming() {
        transferState.reset();
        progressTimer = new Timer();
        // elapsed grows by 100 on each tick of this timer.
        progressTimer.scheduleAtFixedRate(new ProgressTask(), 100, 100);
        blockTimer = new Timer();
        // The first packet goes out after one period, then one packet per period.
        blockTimer.scheduleAtFixedRate(new BlockWriteTask(), period, period);
    }

    private class ProgressTask extends TimerTask {

        @Override
        public void run() {
            // elapsed counts ticks times 100 ms, not measured wall-clock time.
            transferState.elapsed += 100;
            if(callback != null) {
                String address = gatt.getDevice().getAddress();
                callback.onProgress(address,
                        transferState.offset,
                        transferState.blockCount * 16,
                        transferState.elapsed);
            }
        }
    }

    private class BlockWriteTask extends TimerTask {
        @Override
        public void run() {
            writeNextBlock();
        }
    }

    // Enables the notifications step by step, then writes the image header
    private void enableNotifications(final String address) {
        // Only one enabling sequence runs at a time. cancelNotifyTimer clears the field so a later
        // prepare can start a new one.
        if(notifyTimer == null) {
            notifyTimer = new Timer();
            // Fixed-delay ticks every 100 ms, the first one after 100 ms.
            notifyTimer.schedule(new NotifyEnableTask(address), 100, 100);
        }
    }

    /**
     * Ticks 0 to 2 enable notifications on block, status and identify. Ticks 3 to 12 do nothing
     * but wait. Tick 13, about 1.4 s after start, writes the header.
     */
    private class NotifyEnableTask extends TimerTask {
        String address;
        int step;
        NotifyEnableTask(String address) {
            this.address = address;
        }

        boolean isNotifyDisabled(BluetoothGattCharacteristic ch) {
            BluetoothGattDescriptor descriptor = ch.getDescriptor(GattUuids.CLIENT_CONFIG);
            Log.d(TAG, "isNotifyDisabled() - [" + HexUtil.toHex(descriptor.getValue()) + "]");
            // A descriptor with no cached value compares unequal, so it counts as disabled and
            // notifications are enabled.
            return !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
        }

        @Override
        public void run() {
                    // mCharBlock, mCharStatus, mCharIdentify, just call one time
            switch(step) {
                case 0:
                    if(isNotifyDisabled(blockChar)) {
                        boolean s = bleService.setCharacteristicNotification(gatt, blockChar, true);
                        Log.d(TAG, "mCharBlock Enable Notification: " + s);
                    }
                    break;
                case 1:
                    if(isNotifyDisabled(statusChar)) {
                        boolean s = bleService.setCharacteristicNotification(gatt, statusChar, true);
                        Log.d(TAG, "mCharStatus Enable Notification: " + s);
                    }
                    break;
                case 2:
                    int mtu = R2OadProxy.this.mtu;
                    if(isNotifyDisabled(identifyChar)) {
                        boolean s = bleService.setCharacteristicNotification(gatt, identifyChar, true);
                        Log.d(TAG, "mCharIdentify Enable Notification: " + s);
                    }
                    break;
                default:
                    break;
            }
            // Holding lock while writing the header and setting waitingImgInfo makes a fast reply
            // wait in onCharacteristicRead. Without it, the reply could run before the state
            // change and be ignored.
            synchronized (lock) {
                if(state != OadState.prepared && state != OadState.programming) {
                    // Step 13 is the fourteenth tick, because step is checked before it is
                    // incremented.
                    if(step == 13) {// write the image header to the identify characteristic
                        identifyChar.setValue(imageHeader.raw);
                        gatt.writeCharacteristic(identifyChar);
                        state = OadState.waitingImgInfo;
                    }
                }
                // If the state is already prepared or programming, the task ends after the current
                // tick without writing the header; otherwise it ends after tick 13.
                if(state == OadState.prepared || state == OadState.programming || step >= 13) {
                    this.cancel();
                    cancelNotifyTimer();
                }
            }
            // Incremented last, so each tick's switch and header check see the same step.
            step++;
        }
    }
}
