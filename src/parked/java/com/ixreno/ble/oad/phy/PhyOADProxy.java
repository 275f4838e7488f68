/*
 * Drives a firmware update over a GATT service with separate notify, command and data
 * characteristics, as a state machine fed by BLE callbacks. prepare loads the image and looks up
 * the service. If the data characteristic is missing, it writes a switch command, scans for the
 * address with its last byte incremented, reconnects, and repeats the lookup once services are
 * discovered. Enabling notifications moves the state to prepared, startProgramming sends the start
 * command, and from then on each device notification selects the next command or block from the
 * image. The waitingWriteCallback guard allows one unconfirmed write at a time, and write
 * callbacks release it and chain the next block.
 */
package com.ixreno.ble.oad.phy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ixreno.api.DataUtil;
import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.oad.OADListener;
import com.ixreno.ble.oad.OADProxy;
import com.ixreno.ble.oad.OADType;
import com.ixreno.ble.oad.State;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;

import java.util.Arrays;

public class PhyOADProxy extends OADProxy {
    /**
     * Sent when the device reports that the whole image is finished.
     */
    private static final byte[] rebootCommand = { 0x04 };
    private long startTime;
    /**
     * Payload bytes confirmed by successful data writes since startProgramming; used for progress
     * and for detecting the finish.
     */
    private int bytesWritten = 0;
    private OtaImage imageInfo;
    /**
     * Set when a START or PARTITION reply arrives while a write is still unconfirmed. lastResponse
     * keeps that reply so the command write callback can act on it.
     */
    private boolean pendingResponse;
    private byte[] lastResponse;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic blockCharacteristic;
    /**
     * True from a write the stack accepted until that write's callback arrives. writeCommand and
     * writeBlock do nothing while it is set, which is why some replies must be deferred.
     */
    private boolean waitingWriteCallback = false;
    /**
     * The only address whose scan results and service discovery are acted on. It is set to the
     * incremented address when switching modes, or to the device address once the data
     * characteristic is found.
     */
    private String targetAddress;

    private final BleCallBack bleCallBack = new BleCallBack() {
        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            // The callback is shared through the BleService, so only the OTA notify characteristic
            // is handled here; the address is not checked.
            if (!OtaUuid.NOTIFY.toString().equals(uuid))
                return;

            lastResponse = characteristic.getValue();
            String msg = DataUtil.byteArrayToHex(characteristic.getValue());
            // START and PARTITION replies can arrive before the command write that caused them is
            // confirmed. Such a reply is recorded here and acted on in the command write callback;
            // otherwise it is acted on at once.
            if (Arrays.equals(OtaImage.RESPONSE_START, characteristic.getValue())) {
                logMessage("OTA response: " + msg);
                if (waitingWriteCallback) pendingResponse = true;
                else writeCommand(imageInfo.nextPartition().getCommand());
            } else if (Arrays.equals(OtaImage.RESPONSE_PARTITION, characteristic.getValue())) {
                logMessage("OTA response: " + msg);
                if (waitingWriteCallback) pendingResponse = true;
                else writeBlock(imageInfo.nextBlock());
            } else if (Arrays.equals(OtaImage.RESPONSE_BLOCK, characteristic.getValue())) {
                logMessage("OTA response: " + msg);
                writeBlock(imageInfo.nextBlock());
            } else if (Arrays.equals(OtaImage.RESPONSE_PARTITION_DONE, characteristic.getValue())) {
                logMessage("OTA response: " + msg);
                writeCommand(imageInfo.nextPartition().getCommand());
            } else if (Arrays.equals(OtaImage.RESPONSE_FINISHED, characteristic.getValue())) {
                logMessage("OTA response: " + msg + " [PHY OTA finished] Reboot ->");
                writeCommand(rebootCommand);
            } else {
                // Any other reply sets the state to idle, after which writeBlock refuses further
                // blocks.
                Log.e("PhyOADProxy", "Response error: " + msg);
                stopProgramming();
            }
        }

        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            if (OtaUuid.DATA.toString().equals(uuid)) {
                // Cleared before the status check so that a failed write does not leave the guard
                // set.
                waitingWriteCallback = false;
                // A failed data write stops programming and is not counted.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("PhyOADProxy", "OTA data write error: " + status);
                    stopProgramming();
                    return;
                }
                bytesWritten += characteristic.getValue().length;
                // For example, 512 of 2048 bytes gives 25. Reaching the total gives 100, which
                // reports a finish instead of progress.
                int progress = (int) (bytesWritten * 1.0 / imageInfo.getTotalSize() * 100);
                if (oadListener != null) {
                    long used = System.currentTimeMillis() - startTime;
                    if (progress < 100) {
                        oadListener.onProgressChanged(address, bytesWritten, imageInfo.getTotalSize(), used);
                    } else {
                        // Once finished, writeBlock refuses more blocks because the state is no
                        // longer programming.
                        state = State.finished;
                        oadListener.onFinished(address, imageInfo.getTotalSize(), used);
                    }
                }
                logMessage("Write OTA data(" + progress + "%): " + DataUtil.byteArrayToHex(characteristic.getValue()));
                // Blocks are chained from this callback, one per confirmed write.
                byte[] block = imageInfo.nextBlock();
                // A null block ends the chain here, and the next step comes from a device
                // notification.
                if (block != null){
                    writeBlock(block);
                }
            } else if (OtaUuid.COMMAND.toString().equals(uuid)) {
                logMessage("Write OTA cmd: " + DataUtil.byteArrayToHex(characteristic.getValue()) + ", status=" + status + ", mWaitingWriteCallback=" + waitingWriteCallback);
                // Cleared before the deferred reply is handled, so the writeCommand or writeBlock
                // below is allowed to write.
                waitingWriteCallback = false;

                // A response received while the command write was pending is handled here
                if (pendingResponse) {
                    if (Arrays.equals(OtaImage.RESPONSE_START, lastResponse)) {
                        writeCommand(imageInfo.nextPartition().getCommand());
                    } else if (Arrays.equals(OtaImage.RESPONSE_PARTITION, lastResponse)) {
                        writeBlock(imageInfo.nextBlock()); // 发送block数据
                    }
                    pendingResponse = false;
                }
            }
        }

        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write leaves the state unchanged, so startProgramming will
            // throw.
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;

            String charUUID = descriptor.getCharacteristic().getUuid().toString();
            String descUUID = descriptor.getUuid().toString();

            // Only enabling notifications on the OTA notify characteristic counts as prepared;
            // other descriptor writes are ignored.
            if (charUUID.equals(OtaUuid.NOTIFY.toString())
                    && descUUID.equals(ble.common.uuid.BleUuid.CLIENT_CHARACTERISTIC_CONFIG.toString())
                    && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                state = State.prepared;
                if (oadListener != null) {
                    oadListener.onPrepared(address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(final String address) {
            // Service discovery for any connection reaches this callback; only the target address
            // is set up.
            if (address.equals(targetAddress)) {
                logMessage("成功切换至OTA");
                bleService.setAutoConnect(address, false);
                setupOadService(address);
            }
        }
    };

    private OnLeScanListener scanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {

        }

        @Override
        public void onLeScan(LeScanResult data) {
            // The scan runs until the incremented address is seen, and is stopped before
            // connecting.
            if(data.getDevice().getAddress().equals(targetAddress)){
                logMessage("发现OTA模式下的设备");
                LeScanner.stopScan();
                bleService.connect(targetAddress, true);
            }
        }

        @Override
        public void onScanStop() {

        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    /**
     * 构造方法
     *
     * @param oadListener OAD事件的回调监听器
     */
    public PhyOADProxy(BleService bleService, OADListener oadListener) {
        super(bleService, oadListener);
        this.oadType = OADType.phy6202_oad;
        this.bleService.addBleCallBack(bleCallBack);
    }

    private void logMessage(String msg){
        Log.i("PhyOADProxy", msg);
    }

    private void writeCommand(byte[] command) {
        // The guard is set only when the stack accepts the write, so a rejected write leaves the
        // next write free to go.
        if (gatt != null && !waitingWriteCallback) {
            commandCharacteristic.setValue(command);
            waitingWriteCallback = gatt.writeCharacteristic(commandCharacteristic);
            logMessage("writeCmd() -> " + DataUtil.byteArrayToHex(command) + ", ok=" + waitingWriteCallback);
        }
    }

    // The device reconnects in OTA mode with the last address byte incremented
    private void switchToOadMode(){
        if(gatt != null && commandCharacteristic != null) {
            targetAddress = incrementAddress(gatt.getDevice().getAddress());
            commandCharacteristic.setValue(new byte[]{1, 2});
            // This write does not set waitingWriteCallback. The scan starts only if the stack
            // accepted the write.
            boolean ok = gatt.writeCharacteristic(commandCharacteristic);
            logMessage("切换至OTA模式 -> " + ok);
            if(ok){
                LeScanner.startScan(scanListener);
            }
        }
    }

    private void writeBlock(byte[] block) {
        // Blocks are sent only while programming; otherwise the call is dropped with a log line.
        if (gatt != null && state == State.programming
                && !waitingWriteCallback) {
            blockCharacteristic.setValue(block);
            waitingWriteCallback = gatt.writeCharacteristic(blockCharacteristic);
        } else {
            logMessage("mState=" + state + ", mWaitingWriteCallback=" + waitingWriteCallback);
        }
    }

    private boolean setupOadService(String address){
        String errMsg;
        gatt = bleService.getBluetoothGatt(address);
        if (gatt != null) {
            BluetoothGattService oadService = gatt.getService(OtaUuid.SERVICE);
            if (oadService != null) {
                notifyCharacteristic = oadService.getCharacteristic(OtaUuid.NOTIFY);
                commandCharacteristic = oadService.getCharacteristic(OtaUuid.COMMAND);
                blockCharacteristic = oadService.getCharacteristic(OtaUuid.DATA);
                if (blockCharacteristic != null) {
                    targetAddress = address;
                    commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Blocks use write-without-response and commands use acknowledged writes.
                    // Chaining still depends on the data write callback releasing the guard.
                    blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    // Preparation completes later, in onDescriptorWrite, once notifications are
                    // enabled, not when this method returns.
                    bleService.setCharacteristicNotification(gatt, notifyCharacteristic, true);
                    return true;
                } else {
                    // A service without the data characteristic triggers the mode switch. Setup
                    // runs again from onServicesDiscovered for the new address.
                    switchToOadMode();
                    return false;
                }
            } else {
                errMsg = "OAD not supported: " + gatt.getDevice().getAddress();
            }
        } else {
            errMsg = "设备未连接，无法升级：" + address;
        }
        Log.e("PhyOADProxy", errMsg);
        return false;
    }

    private String incrementAddress(String address){
        byte[] macAddress = DataUtil.hexToByteArray(address.replaceAll(":", ""));
        // For example, AA:BB:CC:DD:EE:0F becomes AA:BB:CC:DD:EE:10. A last byte of FF wraps to 00,
        // with no carry into the fifth byte.
        macAddress[5] = (byte)((macAddress[5] & 0xff) + 1);
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", macAddress[0], macAddress[1], macAddress[2], macAddress[3], macAddress[4], macAddress[5]);
    }

    @Override
    public void prepare(final String address, String imageFilePath, boolean isOADOnWIFI) {
        // A null image skips setup, so the state never reaches prepared.
        imageInfo = OtaImage.load(bleService, imageFilePath, isOADOnWIFI);
        if(imageInfo != null) {
            setupOadService(address);
        }
    }

    @Override
    public void release(){
        // Unregisters the shared callback, after which this proxy receives no further BLE events.
        bleService.removeBleCallBack(bleCallBack);
    }

    @Override
    public void startProgramming(int imageIndex) {
        if (state != State.prepared) {
            throw new IllegalStateException("start programming in illegal state: " + state
                    + ", you should start programming in prepared state by call prepare()");
        }
        state = State.programming;
        startTime = System.currentTimeMillis();
        bytesWritten = 0;
        // The start command is a 1, the partition count as one byte, and a 0. A count above 255 is
        // truncated by the byte cast.
        byte[] cmd = new byte[]{1, (byte) imageInfo.getPartitionCount(), 0};
        writeCommand(cmd);
    }

    @Override
    public void stopProgramming(){
        // Only the state changes. Writes already accepted still complete, but writeBlock then
        // refuses further blocks.
        state = State.idle;
    }
}
