/*
 * Drives an over-the-air firmware update of a BLE peripheral through three characteristics of one
 * GATT service: an identify channel that receives the image header, a block channel that receives
 * numbered chunks, and a control point for commands and status. prepare() finds the
 * characteristics, then loads and checks the image. A timer then enables notifications and raises
 * the MTU. The device's replies arrive through gattCallback; they report the block size, accept
 * the header and move the state to prepared. startProgramming() sends the first block, and later
 * blocks go out when a device block response names the next index or when a refused write is
 * retried. Progress, block size, state and the failure counter are shared between the caller's
 * thread, the GATT callbacks and the timers.
 */
package ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import ble3.BleGattCallback;

import com.ixreno.ble.BleService;

import app.util.HexUtil;
import app.gatt.GattUuids;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CC23xx OAD 升级辅助类
 */
final class OadProxy extends OadHandler {
    private static final String TAG = "CC23xxOADProxy";

    /**
     * Set by discoverCharacteristics() in prepare(); the callbacks and NotifyTask use them
     * directly, so prepare() must have found them first.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic identifyCharacteristic;
    private BluetoothGattCharacteristic blockCharacteristic;
    private BluetoothGattCharacteristic controlPointCharacteristic;
    /**
     * progressTimer counts elapsed time during programming. notifyTimer runs the setup steps of
     * NotifyTask and is set back to null when stopped, so startNotifyTimer() can create a new one.
     */
    private Timer progressTimer;
    private Timer notifyTimer;
    private final Progress progress = new Progress();
    private final ImageHeader imageHeader = new ImageHeader();
    /**
     * The image trimmed by validateImage() to header, payload and TLV; block payloads are sliced
     * from it.
     */
    private byte[] imageBytes;
    /**
     * Counts consecutive block writes the stack refused; any accepted write resets it.
     */
    private int failCount = 0;
    /**
     * Bytes per block packet, including the 4-byte index; until the device reports its size this
     * gives 16 image bytes per block.
     */
    private int blockSize = 20;
    /**
     * Last negotiated ATT MTU, starting at the BLE default of 23; NotifyTask asks for 247 when it
     * is lower.
     */
    private int mtu = 23;

    OadProxy(BleService service, OadCallback callback) {
        super(service, callback);
        oadType = OadType.large_mtu_oad;
        // gattCallback is a field initializer, which runs before this body, so the callback
        // registered here is already built; release() unregisters it.
        bleService.addGattCallback(gattCallback);
    }

    @Override
    public void prepare(String addr, String filePathOrName, boolean isAssetsMode) {
        // Only an active transfer or the setup handshake blocks a new prepare; idle, prepared,
        // finished and interrupted may prepare again.
        if (state == OadState.programming || state == OadState.waitingImgInfo)
            throw new IllegalStateException("Can't prepare() in " + state + " state.");

        // Both steps must pass; if the device lacks the OAD service or the image is rejected, the
        // state stays as it was and no timer starts.
        if (discoverCharacteristics(addr) && loadImage(filePathOrName, isAssetsMode) != -1) {
            state = OadState.waitingImgInfo;
            startNotifyTimer(addr);
        }
    }

    @Override
    public void startProgramming(int log) {
        // prepared is reached only after the device has accepted the image header in
        // handleBlockResponse().
        if (state != OadState.prepared) {
            throw new IllegalStateException("start programming in illegal state: " + state
                    + ", you should start programming in prepared state by call prepare()");
        } else {
            state = OadState.programming;
        }
        failCount = 0;
        // reset() derives totalBlocks from the current blockSize, so the size reported by the
        // device must already be stored.
        progress.reset();
        Log.e(TAG, "startProgramming()");
        progressTimer = new Timer();
        // Adds 100 ms on every 100 ms tick, so elapsedMs is a tick count rather than a measured
        // clock.
        progressTimer.scheduleAtFixedRate(new ProgressTickTask(), 100, 100);
        // Only the first block is sent here; later ones follow device block responses.
        writeNextBlock();
    }

    @Override
    public void release() {
        stopTimers();
        bleService.removeGattCallback(gattCallback);
    }

    @Override
    public void stop() {
        stopTimers();
        if (gatt != null) {
            // Counts as finished only when every block was accepted by the stack; the non-zero
            // check excludes an image that had no blocks.
            if (progress.writtenIndex != 0 && progress.writtenIndex == progress.totalBlocks) {
                state = OadState.finished;
                if (callback != null) {
                    callback.onFinished(gatt.getDevice().getAddress(), imageHeader.totalSize, progress.elapsedMs);
                }
            } else {
                // 异常中断
                if (state == OadState.programming) {
                    state = OadState.interrupted;
                    // 通知固件取消OAD
                    writeControl((byte) 5);
                } else {
                    // Stopping outside a transfer, for example during setup, returns to idle
                    // without sending the cancel command.
                    state = OadState.idle;
                }
                if (callback != null) {
                    callback.onStopped(gatt.getDevice().getAddress(), progress.offset, imageHeader.totalSize, progress.elapsedMs);
                }
            }
        }
    }

    /**
     * progressTimer is cancelled but kept; startProgramming() replaces it with a new Timer.
     */
    private void stopTimers() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }
        stopNotifyTimer();
    }

    private void stopNotifyTimer() {
        if (notifyTimer != null) {
            notifyTimer.cancel();
            notifyTimer = null;
        }
    }

    /**
     * Single-byte commands on the control point: 1 asks the block size, 3 follows an accepted
     * header, 4 enables the image, 5 cancels; nothing is sent before the characteristic is found.
     */
    private void writeControl(byte value) {
        if (gatt != null && controlPointCharacteristic != null) {
            controlPointCharacteristic.setValue(new byte[]{value});
            gatt.writeCharacteristic(controlPointCharacteristic);
        }
    }

    /**
     * Sends the block at progress.writtenIndex as a 4-byte little-endian index followed by up to
     * blockSize - 4 image bytes, starting at progress.offset.
     */
    private void writeNextBlock() {
        if (!isProgramming()) {
            return;
        }

        if (progress.writtenIndex >= progress.totalBlocks) {

            stop();
        } else {
            int writtenIndex = progress.writtenIndex;
            int length = blockSize;
            // Shortens the final packet. Example: totalSize 1000, blockSize 244 and offset 960
            // give 960 + 240 > 1000, so length becomes 1000 - 960 + 4 = 44, carrying the last 40
            // bytes.
            if (progress.offset + length - 4 > imageHeader.totalSize) { // -4 -> sizeof(writtenIndex)
                length = imageHeader.totalSize - progress.offset + 4;
            }
            byte[] packet = new byte[length];
            // Example: index 258 is sent as 0x02, 0x01, 0x00, 0x00.
            packet[0] = (byte) (writtenIndex & 0xFF);
            packet[1] = (byte) ((writtenIndex >> 8) & 0xFF);
            packet[2] = (byte) ((writtenIndex >> 16) & 0xFF);
            packet[3] = (byte) ((writtenIndex >> 24) & 0xFF);
            System.arraycopy(imageBytes, progress.offset, packet, 4, packet.length - 4);
            blockCharacteristic.setValue(packet);
            // Returns false when the stack refuses the write; progress is left unchanged, so the
            // next attempt sends the same block again.
            if (gatt.writeCharacteristic(blockCharacteristic)) {
                failCount = 0;
                progress.writtenIndex++;
                progress.offset += blockSize - 4;

                if (callback != null) {
                    callback.onBlockSent(packet);
                    callback.onProgress(gatt.getDevice().getAddress(), progress.offset,
                            imageHeader.totalSize, progress.elapsedMs);
                }
                // 所有的包都已经发送成功，则直接结束
                if (progress.writtenIndex != 0 && progress.writtenIndex == progress.totalBlocks) {
                    stop();
                }
            } else {
                // 连续失败超过100次则终止升级
                failCount++;
                if (failCount > 100) {
                    // Cleared so that a later transfer starts counting from zero.
                    failCount = 0;
                    Log.e(TAG, "已连续100次发送失败，终止升级！");
                    stop();
                }
            }
        }
    }


    /**
     * Byte 1 of a block response is a status and bytes 2-5 give the index of the block the device
     * wants next.
     */
    private void handleBlockResponse(String addr, byte[] data) {
        //numBlocks就是WrittenIndex
        int numBlocks = HexUtil.toInt(data, 2, 4, false);
        if (data[1] == 0) {
            // Status 0 with index 0 is the device accepting the header during setup; it moves
            // waitingImgInfo to prepared and is ignored in other states.
            if (numBlocks == 0) {
                if (state == OadState.waitingImgInfo) {
                    state  = OadState.prepared;
                    callback.onPrepared(addr);
                }
                return;
            }
            progress.writtenIndex = numBlocks;
            // Rebuilds the offset from the requested index, so the device can ask for any block
            // again. Example: index 3 with blockSize 244 gives offset 720.
            progress.offset = numBlocks * (blockSize - 4);
            writeNextBlock();
            return;
        } else if (data[1] == 14) {
            Log.i(TAG, "OAD image payload download complete. Enable image...");
            writeControl((byte) 4);
        } else {
            Log.e(TAG, "Image Block Write Response(" + data[1] + "): " + OadStatus.getMessage(data[1]));
        }
        // Reached for every non-zero status, including 14, so the caller receives the status code.
        callback.onError(addr, data[1]);
    }

    private void handleControlResponse(String addr, byte[] data) {
        // Byte 0 of a control-point reply is the opcode and byte 1 the status.
        switch (data[0]) {
            case 4:
                if (data[1] == 0) {
                    Log.i(TAG, "Enable OAD image succeeded");
                } else {
                    Log.e(TAG, "Enable OAD image error(" + data[1] + "): " + OadStatus.getMessage(data[1]));
                }
                // The status is passed on whether enabling succeeded or not.
                callback.onError(addr, data[1]);
                break;

            case 5:
                Log.e(TAG, "Cancel OAD Response: status " + data[1]);
                break;

            case 18:
                // Block responses arrive on the control point under this opcode.
                handleBlockResponse(addr, data);
                break;

            case 1:
                //得知最大blockSize，再写入镜像头
                blockSize = HexUtil.toShort(data[2], data[1]) & 0xffff;
                // Writing the 18-byte header starts image identification; the device's reply
                // arrives in onCharacteristicRead.
                identifyCharacteristic.setValue(imageHeader.headerBuffer);
                boolean writeRc = gatt.writeCharacteristic(identifyCharacteristic);
                Log.e(TAG, "mBlockSize=" + blockSize + " Write Image Header: " + writeRc);
                break;
        }
    }

    private void startNotifyTimer(final String addr) {
        if (notifyTimer == null) {
            // 分步开启通知并请求MTU
            notifyTimer = new Timer();
            // First run after 100 ms, then every 200 ms, which spaces the setup steps so each GATT
            // operation has time to finish before the next starts.
            notifyTimer.schedule(new NotifyTask(addr), 100, 200);
        }
    }

    private final BleGattCallback gattCallback = new BleGattCallback() {

        @Override
        public void onCharacteristicChanged(String addr, BluetoothGattCharacteristic characteristic, int status) {
            // Characters 4-8 of the UUID string are the 16-bit short form, used only in the log
            // line.
            String charID = characteristic.getUuid().toString().substring(4, 8);
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicWrite() - status=" + status + ", len=" + data.length + ", uuid=" + charID + " -> " + HexUtil.toHexString(data));
            // A block write refused while the stack was busy is tried again once a write completes.
            if (failCount > 0) {
                writeNextBlock();
            }
        }

        @Override
        public void onCharacteristicRead(String addr, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            byte[] data = characteristic.getValue();
            String str = HexUtil.toHexString(data);
            // Replies from both the identify and the control point characteristics arrive here and
            // are routed by full UUID string.
            if (GattUuids.IMAGE_IDENTIFY.toString().equals(uuid)) {
                Log.d(TAG, "Image Identify Rx: " + addr + " [" + str + "]");
                // Byte 0 is the header identification status: 0 continues setup with control
                // command 3, and any other value reports an error to the caller.
                if (data[0] == 0) {
                    writeControl((byte) 3);
                } else {
                    Log.e(TAG, "Image Identify Error(" + data[0] + "): " + OadStatus.getMessage(data[0]));
                    callback.onError(addr, data[0]);
                }
            } else if (GattUuids.CONTROL_POINT.toString().equals(uuid)) {
                handleControlResponse(addr, data);
            }
        }

        @Override
        public void onServicesDiscovered(String addr) {
            // A fresh connection counts as having the default MTU until onMtuChanged reports
            // otherwise.
            mtu = 23;
        }

        @Override
        public void onMtuChanged(String addr, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onMtuChanged() - mtu=" + mtu + " , state=" + state);
                OadProxy.this.mtu = mtu;
                // During setup the MTU reply moves the handshake on by asking the block size, the
                // same step NotifyTask takes when the MTU is already large enough.
                if (state == OadState.waitingImgInfo) {
                    writeControl((byte) 1);
                }
            }
        }
    };


    //region private classes

    /**
     * 累计升级耗时的定时任务
     */
    private class ProgressTickTask extends TimerTask {

        @Override
        public void run() {
            progress.elapsedMs += 100;
        }
    }

    private class Progress {
        int offset = 0;
        int writtenIndex = 0;
        int totalBlocks = 0;
        int elapsedMs = 0;

        void reset() {
            offset = 0;
            writtenIndex = 0;
            elapsedMs = 0;
            int effectiveBlockSize = blockSize - 4;   // -sizeof(writtenIndex)
            // Example: totalSize 1000 and blockSize 244 give 240-byte payloads; 1000 / 240 = 4
            // with 40 left over, so there are 5 blocks.
            totalBlocks = imageHeader.totalSize / effectiveBlockSize;
            if (imageHeader.totalSize % effectiveBlockSize > 0) {
                totalBlocks ++;
            }
        }
    }

    private class NotifyTask extends TimerTask {
        String addr;
        /**
         * Each run performs one step and then increments this; the fourth run and any later one
         * cancel both the task and notifyTimer.
         */
        int step;

        NotifyTask(String addr) {
            this.addr = addr;
        }

        boolean isNotifyDisabled(BluetoothGattCharacteristic characteristic) {
            BluetoothGattDescriptor ntfDesc = characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR);
            Log.d(TAG, "isNotifyDisabled() - [" + HexUtil.toHexString(ntfDesc.getValue()) + "]");
            // A null descriptor value counts as disabled, because Arrays.equals returns false for
            // a non-null and a null array.
            return !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ntfDesc.getValue());
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    if (isNotifyDisabled(identifyCharacteristic)) {
                        boolean bRsp = bleService.setCharacteristicNotification(gatt, identifyCharacteristic, true);
                        Log.d(TAG, "mCharIdentify Enable Notification: " + bRsp);
                    }

                    break;
                case 1:
                    if (isNotifyDisabled(controlPointCharacteristic)) {
                        boolean bRsp = bleService.setCharacteristicNotification(gatt, controlPointCharacteristic, true);
                        Log.d(TAG, "mCharControlPoint Enable Notification: " + bRsp);
                    }
                    break;
                case 2:
                    // When MTU 247 is requested, the block-size request follows from onMtuChanged;
                    // otherwise it is sent here directly.
                    if (mtu < 247) {
                        Log.e(TAG, "requestMtu: 247");
                        bleService.requestMtu(addr, 247);
                    } else {
                        Log.e(TAG, "writeCtrlCMD(CTRL_CMD_GET_BLOCK_SIZE)");
                        writeControl((byte) 1);
                    }
                    break;
                default:
                    cancel();
                    stopNotifyTimer();
                    break;
            }
            step++;
        }
    }


    /**
     * Returns the byte count from readImage(), or -1 when reading throws or the header check
     * rejects the image; imageBytes is set from the validated image.
     */
    private int loadImage(String pathOrName, boolean isAssetsMode) {
        int readLen;
        try {
            InputStream inputStream;
            if (isAssetsMode) {
                inputStream = bleService.getAssets().open(pathOrName);
            } else {
                File file = new File(pathOrName);
                inputStream = new FileInputStream(file);
            }
            readLen = readImage(inputStream);
            Log.e(TAG, "### readLen=" + readLen);
            // Parses the inherited imageBuffer after readImage() has consumed the stream.
            imageBytes = imageHeader.parseHeader(imageBuffer);
            if (imageBytes == null) {
                return -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return readLen;
    }

    private boolean discoverCharacteristics(String addr) {
        gatt = bleService.getGatt(addr);
        // Returns false when bleService has no connection for addr or the device has no OAD
        // service.
        if (gatt != null) {
            BluetoothGattService gattOADService = gatt.getService(GattUuids.OAD_SERVICE);
            if (gattOADService != null) {
                identifyCharacteristic = gattOADService.getCharacteristic(GattUuids.IMAGE_IDENTIFY);
                blockCharacteristic = gattOADService.getCharacteristic(GattUuids.IMAGE_BLOCK);
                controlPointCharacteristic = gattOADService.getCharacteristic(GattUuids.CONTROL_POINT);
                // All three are written without response, so a true result from
                // writeCharacteristic() only means the stack accepted the write.
                identifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                controlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                return true;
            } else {
                Log.e(TAG, "OAD not supported: " + gatt.getDevice().getAddress());
            }
        } else {
            Log.e(TAG, "设备未连接，无法升级：" + addr);
        }
        return false;
    }


    private static class VersionInfo {
        byte major;
        byte minor;
        short revision;
        int buildNum;

        /**
         * Reads 8 bytes starting at offset: major, minor, a 16-bit revision from the next two
         * bytes and a 32-bit build number from the last four.
         */
        VersionInfo(byte[] bs, int offset) {
            major = bs[offset];
            minor = bs[offset + 1];
            revision = HexUtil.toShort(bs[offset + 3], bs[offset + 2]);
            buildNum = HexUtil.toInt(bs, offset + 4, 4, false);
        }

        @Override
        public String toString() {
            return "ImgInfo [major: 0x" + String.format("%02x", major) + ", minor: 0x" + String.format("%02x", minor) + ", revision: 0x" + String.format("%04x", revision) + ", buildNum: 0x" + String.format("%08x", buildNum) + "]";
        }

    }

    private class ImageHeader {
        int magic;
        int loadAddress;
        short headerSize;
        short protectTlvSize;
        int imageSize;
        VersionInfo version;
        int pad;
        int totalSize;

        /**
         * Holds the first 18 file bytes, sent to the identify characteristic unchanged except for
         * bytes 12-15, which get the recalculated image size.
         */
        byte[] headerBuffer = new byte[18];
        int headerLength;

        /**
         * Field offsets: magic 0, load address 4, header size 8, protected TLV size 10, image size
         * 12, total size 16, version 20-27, pad 28; headerSize and headerLength read the same two
         * bytes.
         */
        byte[] parseHeader(byte[] bytes) {
            System.arraycopy(bytes, 0, headerBuffer, 0, headerBuffer.length);
            magic = HexUtil.toInt(bytes, 0, 4, false);
            loadAddress = HexUtil.toInt(bytes, 4, 4, false);
            headerSize = (short) HexUtil.toInt(bytes, 8, 2, false);
            headerLength = HexUtil.toInt(bytes, 8, 2, false);
            protectTlvSize = (short) HexUtil.toInt(bytes, 10, 2, false);
            imageSize = HexUtil.toInt(bytes, 12, 4, false);
            totalSize = HexUtil.toInt(bytes, 16, 4, false);
            version = new VersionInfo(bytes, 20);
            pad = HexUtil.toInt(bytes, 28, 4, false);
            Log.d(TAG, this.toString());
            return validateImage(bytes);
        }

        /**
         * Accepts only images whose first four bytes match the expected magic, then checks the
         * trailer and the TLV block after the payload; it returns the bytes to send, or null to
         * reject.
         */
        byte[] validateImage(byte[] bytes) {
            if (magic == 0x96f3b83d) {
                StringBuilder str = new StringBuilder();
                // Builds a hex string of the last 16 file bytes; an exact match with the fixed
                // pattern below rejects the image.
                for (int i = bytes.length - 16; i < bytes.length; i++) {
                    str.append(String.format("%02x", bytes[i]));
                }
                Log.d(TAG, "MCUBoot Swap Magic: " + str);
                Log.d(TAG, "tlv magic 0 " + (bytes[imageSize + headerLength] & 0xFF));
                Log.d(TAG, "tlv magic 1 " + (bytes[imageSize + headerLength + 1] & 0xFF));

                if ("77c295f360d2ef7f3552500f2cb67980".equals(str.toString())) {
                    Log.e(TAG, "Swap image");
                    return null;
                } else  if ((bytes[imageSize + headerLength + 1] == 105) && (bytes[imageSize + headerLength] == 7 || bytes[imageSize + headerLength] == 8)) {
                    int tlvlength = HexUtil.toInt(bytes,imageSize + headerLength + 2, 2, false);

                    Log.d(TAG, "headerLen: " + headerLength);
                    Log.d(TAG, "tlvLength: " + tlvlength);

                    // Example: headerLength 32, imageSize 1000 and TLV length 80 give 1112 bytes
                    // to send.
                    imageSize += headerLength + tlvlength;

                    Log.d(TAG, "imgTotLength: " + imageSize);

                    // Little-endian, matching the file layout: 1112 = 0x458 is written as 0x58,
                    // 0x04, 0x00, 0x00.
                    headerBuffer[12] = (byte) (imageSize & 0xFF);
                    headerBuffer[13] = (byte) ((imageSize & 0xFF00) >> 8);
                    headerBuffer[14] = (byte) ((imageSize & 0xFF0000) >> 16);
                    headerBuffer[15] = (byte) ((imageSize & 0xFF000000) >> 24);

                    // totalSize now covers header, payload and TLV, so block counts and progress
                    // use the full length that is sent.
                    totalSize = imageSize;
                } else {
                    Log.e(TAG, "Bad TLV Magic");
                    return null;
                }
                // Only header, payload and TLV are kept; any bytes after them, including the
                // checked trailer, are not sent.
                return Arrays.copyOfRange(bytes, 0, imageSize);
            } else {
                Log.e(TAG, "Not an MCU Boot image");
                return null;
            }
        }

        @Override
        public String toString() {
            return "OAD Image Magic Number: 0x" + String.format("%08x", magic) + "\n" + "Load Addr:0x " + String.format("%08x", loadAddress) + "\n" + "Image Header Size: " + headerSize + "\n" + "Protect Tlv Size: " + protectTlvSize + "\n" + "mcuboot img version: " + version + "\n" + "Image Size: " + imageSize + "\n" + "Image Size(including header): " + totalSize + "\n" + "_pad1: 0x" + String.format("%08x", pad);
        }
    }

    //endregion
}
