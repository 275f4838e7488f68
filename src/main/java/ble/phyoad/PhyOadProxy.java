/*
 * Drives a PHY6202 over-the-air firmware update through a GATT service with control, response and
 * data characteristics. prepare parses the HEX file and connects. A device that has the service
 * but lacks the data characteristic is told to enter OTA mode, found again by scanning for its
 * address plus one, and re-connected. Enabling response notifications marks the proxy prepared.
 * startProgramming sends the start command, and each device response then picks the next step: a
 * partition header, a block of data packets, or reboot. Only one GATT write is outstanding at a
 * time, tracked by waitingWriteCallback.
 */
package ble.phyoad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ixreno.ble.BleService;

import java.util.Arrays;

import app.ble.scan.BleScanner;
import app.ble.scan.ScanListener;
import app.ble.scan.ScanResultData;
import ble.oad.OadCallback;
import ble.oad.OadHandler;
import ble.oad.OadState;
import ble.oad.OadType;
import ble3.BleGattCallback;
import app.util.HexUtil;
import app.gatt.GattUuids;

/**
 * PHY6202 OAD
 */
public class PhyOadProxy extends OadHandler {

    /**
     * Sent on the control characteristic after the device reports the whole file done with 00 83.
     */
    private static final byte[] rebootCmd = {0x04};
    private HexFile hexFile;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic responseChar, controlChar, dataChar;
    /**
     * Set when an 81 or 84 response arrives while a command write is still pending; the control
     * write callback then acts on lastResponse.
     */
    private boolean awaitingAck;
    /**
     * Holds the device being updated; switchToOta replaces it with the OTA-mode address that the
     * scan and service discovery match against.
     */
    private String address;
    private long startTime;
    /**
     * Bytes confirmed by data write callbacks since startProgramming, used for progress.
     */
    private int bytesWritten = 0;
    /**
     * True while a write issued here waits for its callback; writeCmd and writeData skip while it
     * is set.
     */
    private boolean waitingWriteCallback = false;
    /**
     * enableValue is written to the control characteristic to switch the device into OTA mode.
     * lastResponse is the latest value seen on the response characteristic.
     */
    private byte[] enableValue = new byte[]{1, 2}, lastResponse;

    /**
     * 构造方法
     */
    public PhyOadProxy(BleService bleService, OadCallback callback) {
        super(bleService, callback);
        oadType = OadType.phy6202_oad;
        this.bleService.addGattCallback(gattCallback);
    }

    /**
     * Adds one to the last address byte with no carry: AA:BB:CC:DD:EE:10 becomes
     * AA:BB:CC:DD:EE:11, and a last byte of FF wraps to 00 while the fifth byte stays unchanged.
     * %02X prints a negative byte as unsigned, so 0xEE still prints EE.
     */
    private String offsetAddress(String mac) {
        mac = mac.replaceAll(":", "");
        byte[] bytes = HexUtil.hexToBytes(mac);
        bytes[5] = (byte) ((bytes[5] & 0xFF) + 1);
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
    }

    /**
     * Needs an existing connection from bleService. With the data characteristic present, control
     * writes are set to need a response and data writes not to, response notifications are enabled
     * and true is returned; the prepared state then follows in onDescriptorWrite. With the service
     * but no data characteristic, the device is asked to enter OTA mode and false is returned.
     */
    private boolean connect(String address) {
        gatt = bleService.getGatt(address);
        if (gatt != null) {
            BluetoothGattService oadService = gatt.getService(OadUuids.oadServiceUuid);
            if (oadService != null) {
                responseChar = oadService.getCharacteristic(OadUuids.responseCharUuid);
                controlChar = oadService.getCharacteristic(OadUuids.controlCharUuid);
                dataChar = oadService.getCharacteristic(OadUuids.dataCharUuid);
                if (dataChar != null) {
                    this.address = address;
                    controlChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    bleService.setCharacteristicNotification(gatt, responseChar, true);
                    return true;
                } else {
                    switchToOta();
                }
            } else {
                Log.e("PhyOADProxy", "OAD not supported: " + gatt.getDevice().getAddress());
            }
        } else {
            Log.e("PhyOADProxy", "设备未连接，无法升级：" + address);
        }
        return false;
    }

    private void log(String msg) {
        Log.i("PhyOADProxy", msg);
    }

    private void switchToOta() {
        // Needs the control characteristic found by connect; the scan starts only if the switch
        // command write was accepted.
        if (gatt != null && controlChar != null) {
            // Set before scanning so onDeviceFound and onServicesDiscovered match the OTA-mode device.
            address = offsetAddress(gatt.getDevice().getAddress());

            controlChar.setValue(enableValue);
            boolean ok = gatt.writeCharacteristic(controlChar);
            log("切换至OTA模式 -> " + ok);
            if (ok) {
                BleScanner.startScan(scanCallback);
            }
        }
    }

    private void writeCmd(byte[] cmd) {
        // Skipped without queuing when there is no connection or another write is pending.
        // waitingWriteCallback becomes true only if the write was accepted, so a rejected write
        // leaves the slot free.
        if (gatt != null && !waitingWriteCallback) {
            controlChar.setValue(cmd);
            waitingWriteCallback = gatt.writeCharacteristic(controlChar);
            log("writeCmd() -> " + HexUtil.bytesToHex(cmd) + ", ok=" + waitingWriteCallback);
        }
    }

    private void writeData(byte[] data) {
        // Also refuses data outside the programming state, which is how stop halts further
        // packets.
        if (gatt != null && state == OadState.programming && !waitingWriteCallback) {
            dataChar.setValue(data);
            waitingWriteCallback = gatt.writeCharacteristic(dataChar);
        } else {
            log("mState=" + state + ", mWaitingWriteCallback=" + waitingWriteCallback);
        }
    }

    /**
     * 可选方法
     * 设置切换自升级状态的指令值。
     * 在prepare之前调用，否则切换指定在prepare中进行，此时该方法不能生效。
     *
     * @param value 切换值
     */
    public void setEnableValue(byte[] value) {
        if (value != null && value.length > 0) {
            this.enableValue = value;
        }
    }

    @Override
    public void prepare(String address, String filePath, boolean assets) {
        // If the file fails to open, nothing further happens here: no connection is attempted and
        // the proxy does not become prepared.
        hexFile = HexFile.open(bleService, filePath, assets);
        if (hexFile != null) {
            connect(address);
        }
    }

    @Override
    public void release() {
        // Undoes the registration made in the constructor, so this proxy receives no further GATT
        // events.
        bleService.removeGattCallback(gattCallback);
    }

    @Override
    public void startProgramming(int currentSize) {
        // Requires the prepared state set in onDescriptorWrite.
        if (state != OadState.prepared) {
            throw new IllegalStateException("start programming in illegal state: " + state + ", you should start programming in prepared state by call prepare()");
        }
        state = OadState.programming;
        startTime = System.currentTimeMillis();
        bytesWritten = 0;
        // Start command: 0x01, the partition count as one byte, then 0x00. The device's 00 81
        // answer leads to the first partition header.
        writeCmd(new byte[]{0x01, (byte) hexFile.getPartitionCount(), 0x00});
    }

    @Override
    public void stop() {
        state = OadState.idle;
    }

    private ScanListener scanCallback = new ScanListener() {
        @Override public void onScanStarted() { }

        @Override public void onScanFailed(int errorCode) { }

        @Override public void onScanStopped() { }

        @Override
        public void onDeviceFound(ScanResultData result) {
            // Matches the address set by switchToOta. Once the device is connected,
            // onServicesDiscovered picks up the same address.
            if (result.getDevice().getAddress().equals(address)) {
                log("发现OTA模式下的设备");
                BleScanner.stopScan();
                bleService.connect(address, true);
            }
        }
    };

    private final BleGattCallback gattCallback = new BleGattCallback() {

        @Override
        public void onCharacteristicRead(String address, BluetoothGattCharacteristic c) {
            String uuid = c.getUuid().toString();
            if (OadUuids.responseCharUuid.toString().equals(uuid)) {
                // Kept for the control write callback, which replays a deferred 81 or 84.
                lastResponse = c.getValue();
                String dataStr = HexUtil.bytesToHex(c.getValue());
                // 81 and 84 can arrive before the command write that caused them is confirmed; then
                // they are acted on in the command write callback, otherwise at once.
                if (Arrays.equals(HexFile.ackStart, c.getValue())) {
                    log("OTA response: " + dataStr);
                    if (waitingWriteCallback) awaitingAck = true;
                    else writeCmd(hexFile.nextPartition().buildHeader());
                } else if (Arrays.equals(HexFile.ackHeader, c.getValue())) {
                    log("OTA response: " + dataStr);
                    if (waitingWriteCallback) awaitingAck = true;
                    else writeData(hexFile.nextBlock());
                } else if (Arrays.equals(HexFile.ackNextBlock, c.getValue())) {
                    log("OTA response: " + dataStr);
                    writeData(hexFile.nextBlock());
                } else if (Arrays.equals(HexFile.ackNextPartition, c.getValue())) {
                    log("OTA response: " + dataStr);
                    HexFile.Partition partition = hexFile.nextPartition();
                    writeCmd(partition.buildHeader());
                } else if (Arrays.equals(HexFile.ackFinish, c.getValue())) {
                    log("OTA response: " + dataStr + " [PHY OTA finished] Reboot ->");
                    writeCmd(rebootCmd);
                } else {
                    // Any value not listed above ends the transfer by leaving the programming
                    // state.
                    Log.e("PhyOADProxy", "Response error: " + dataStr);
                    stop();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic c, int status) {
            String uuid = c.getUuid().toString();
            if (OadUuids.dataCharUuid.toString().equals(uuid)) {
                // Each completed data write frees the write slot and adds to the byte count.
                // Example: 500 of 1000 bytes gives 50%. Reaching 100% reports finished before 00
                // 83 and the reboot. A failed write stops the transfer and is not counted.
                waitingWriteCallback = false;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("PhyOADProxy", "OTA data write error: " + status);
                    stop();
                    return;
                }
                bytesWritten += c.getValue().length;
                int progress = (int) (((bytesWritten * 1.0) / hexFile.getTotalSize()) * 100);

                // Without a callback, neither progress nor the finished state is recorded, though
                // packets keep flowing.
                if (callback != null) {
                    long time = System.currentTimeMillis() - startTime;
                    if (progress < 100) {
                        callback.onProgress(address, bytesWritten, hexFile.getTotalSize(), time);
                    } else {
                        state = OadState.finished;
                        callback.onFinished(address, hexFile.getTotalSize(), time);
                    }
                }
                log("Write OTA data(" + progress + "%): " + HexUtil.bytesToHex(c.getValue()));

                // A null packet marks the end of a block; sending then waits for the device's next
                // response.
                byte[] pack = hexFile.nextBlock();
                if (pack != null) {
                    writeData(pack);
                }
            } else if (OadUuids.controlCharUuid.toString().equals(uuid)) {
                log("Write OTA cmd: " + HexUtil.bytesToHex(c.getValue()) + ", status=" + status + ", mWaitingWriteCallback=" + waitingWriteCallback);
                waitingWriteCallback = false;
                // Replays a response that arrived before this command write completed: 81 sends
                // the first partition header and 84 the first data packet.
                if (awaitingAck) {
                    if (Arrays.equals(HexFile.ackStart, lastResponse)) {
                        writeCmd(hexFile.nextPartition().buildHeader());
                    } else if (Arrays.equals(HexFile.ackHeader, lastResponse)) {
                        writeData(hexFile.nextBlock());
                    }
                    awaitingAck = false;
                }
            }
        }

        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor d, int status) {
            // Only a successful write of the notification-enable value to the response
            // characteristic's client configuration descriptor makes the proxy prepared.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic c = d.getCharacteristic();
                String cUuid = c.getUuid().toString();
                String dUuid = d.getUuid().toString();
                if (cUuid.equals(OadUuids.responseCharUuid.toString())
                        && dUuid.equals(GattUuids.clientConfigUuid.toString())
                        && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue())) {
                    state = OadState.prepared;
                    if (callback != null) {
                        callback.onPrepared(address);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(String address) {
            // The device reappears under the offset address; once its services are discovered the
            // OTA characteristics are looked up again.
            if (address.equals(PhyOadProxy.this.address)) {
                log("成功切换至OTA");
                // Turns off auto-connect for the OTA-mode address before connect looks up the OTA
                // characteristics again.
                bleService.setAutoConnect(address, false);
                connect(address);
            }
        }

    };
}
