/*
 * Singleton that wraps a bound BleService for one beacon connection and turns its GATT callbacks
 * into local broadcasts, which carry the device address and, for characteristic events, the UUID
 * and raw value. onServiceConnected has to run first: until it does, most methods find bleService
 * null and do nothing or return false. After connect, the callbacks run in a chain. onConnected
 * asks for service discovery, and onServicesDiscovered caches the five characteristics, then uses
 * a short timer to enable notifications and read the model number. Writes go to cached
 * characteristic slots by index. A separate repeating timer drives scanning through BleScanner.
 */
package ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.ble.BleService;

import java.util.Timer;
import java.util.TimerTask;

import app.update.UpdateChecker;

import app.device.BeaconField;

import app.deviceinfo.DeviceInfoType;
import app.gatt.GattUuids;

import ble.BleScanner;

import ble3.BleGattCallback;

import ble.oad.OadCallback;
import ble.oad.OadFactory;
import ble.oad.OadHandler;
import ble.oad.OadType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BeaconLeManager {
    /**
     * Created lazily by getInstance, and keeps the Context from the first call.
     */
    private static BeaconLeManager instance;
    /**
     * Set in onConnected and not cleared in onDisconnected, so it keeps the last device's address
     * after a disconnect.
     */
    private String deviceAddress;
    private Context context;
    private BleService bleService;
    /**
     * Taken from bleService in onConnected and set to null in onDisconnected; cacheCharacteristics
     * reads it.
     */
    private BluetoothGatt gatt;
    private final String logTag;
    /**
     * BleScanner singleton that startPolling and stopPolling drive.
     */
    private BleScanner beaconManager;
    /**
     * Non-null only while polling. startPolling checks it so that only one timer runs.
     */
    private Timer pollTimer;
    private BluetoothGattCharacteristic[] characteristics;
    /**
     * Passed to getService in onServiceConnected so the service reports events here; reset
     * detaches it again.
     */
    private BleGattCallback gattCallback;

    private BeaconLeManager(Context context) {
        super();
        this.logTag = "BeaconLeProxy";
        this.beaconManager = BleScanner.getInstance();
        // There is one slot per GattUuids.CHARACTERISTICS index. Slot 0 takes writeBytes, 1 is
        // matched on notifications, 2 takes data, 3 registration and 4 commands.
        this.characteristics = new BluetoothGattCharacteristic[5];
        this.gattCallback = new BleGattCallback() {
            @Override
            public void onMtuChanged(String deviceAddress, int mtu, int status) {
                // The MTU broadcast carries status and mtu but no EXTRA_ADDRESS, unlike the other
                // connection events.
                Intent intent = new Intent(".util.BeaconLeProxy.ACTION_MTU_CHANGED");
                intent.putExtra(".util.BeaconLeProxy.EXTRA_MTU_STATUS", status);
                intent.putExtra(".util.BeaconLeProxy.EXTRA_MTU", mtu);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onConnectionError(String deviceAddress, int status, int newState) {
                // Clears the device's service cache, then reports ACTION_CONNECT_ERROR.
                BeaconLeManager.this.bleService.refresh(deviceAddress);
                BeaconLeManager.this.broadcastAddress(deviceAddress,
                        ".util.BeaconLeProxy.ACTION_CONNECT_ERROR");
            }

            @Override
            public void onDisconnected(String deviceAddress) {
                BeaconLeManager.this.bleService.refresh(deviceAddress);
                BeaconLeManager.this.gatt = null;
                BeaconLeManager.this.broadcastAddress(deviceAddress,
                        ".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED");
            }

            @Override
            public void onConnected(String deviceAddress) {
                // The address is recorded first, because isConnected, requestMtu, disconnect and
                // the device-info reads all depend on it.
                BeaconLeManager.this.deviceAddress = deviceAddress;
                BeaconLeManager.this.gatt = BeaconLeManager.this.bleService.getGatt(deviceAddress);
                BeaconLeManager.this.broadcastAddress(deviceAddress,
                        ".util.BeaconLeProxy.ACTION_GATT_CONNECTED");
                // The services are discovered next; onServicesDiscovered reads the model number.
                BeaconLeManager.this.bleService.discoverServices(deviceAddress, 1000);
            }

            @Override
            public void onConnectTimeout(String deviceAddress) {
                BeaconLeManager.this.broadcastAddress(deviceAddress,
                        ".util.BeaconLeProxy.ACTION_CONNECT_TIMEOUT");
            }

            @Override
            public void onServicesDiscovered(final String deviceAddress) {
                // Blanks the stored model number, so until the new read succeeds, readers of
                // model_number_string see an empty string rather than the previous device's model.
                BeaconPreferences.setModelNumberString(context, "");
                // Needs gatt, which onConnected set. If gatt is null or the service is missing,
                // the slots keep their earlier values.
                BeaconLeManager.this.cacheCharacteristics();
                // With a 300 ms delay and period, the first tick runs at about 300 ms and the
                // second at about 600 ms.
                final long interval = 300;
                // First tick turns on notifications of the data channel, the second one
                // reads the model number if still connected and stops the timer.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    // Per-task tick counter starting at 0. Only tick 0 and the tick that cancels
                    // the timer do work.
                    int attempts;

                    @Override
                    public void run() {
                        if (this.attempts == 0) {
                            BeaconLeManager.this.bleService.enableNotification(deviceAddress);
                        }
                        else {
                            // If the link dropped before the second tick, neither the model read
                            // nor ACTION_SERVICES_DISCOVERED happens, and the timer still stops.
                            if (BeaconLeManager.this.isConnected()) {
                                BeaconLeManager.this.readModelNumber();
                                BeaconLeManager.this.broadcastAddress(deviceAddress,
                                        ".util.BeaconLeProxy.ACTION_SERVICES_DISCOVERED");
                            }

                            timer.cancel();
                        }

                        ++this.attempts;
                    }
                }, interval, interval);
            }

            @Override
            public void onCharacteristicRead(String deviceAddress,
                    BluetoothGattCharacteristic characteristic, int status) {
                String characteristicUuid = characteristic.getUuid().toString();
                // Only successful reads are broadcast; any other status is dropped.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }

                // Slot 3 is the characteristic that writeRegistration reads, so its result goes
                // out as ACTION_REG_DATA.
                if (GattUuids.CHARACTERISTICS[3].toString().equals(characteristicUuid)) {
                    BeaconLeManager.this.broadcastCharacteristic(deviceAddress,
                            ".util.BeaconLeProxy.ACTION_REG_DATA", characteristic);
                }
                else if (GattUuids.FIRMWARE_REVISION.toString().equals(
                        characteristicUuid)) {
                    Log.i("BeaconLeProxy", "固件版本："
                            + new String(characteristic.getValue()).trim());
                    BeaconLeManager.this.broadcastCharacteristic(deviceAddress,
                            ".util.BeaconLeProxy.ACTION_FIRMWARE_REVISION", characteristic);
                }
                else if (GattUuids.MODEL_NUMBER.toString()
                        .equals(characteristicUuid)) {
                    String modelNumber = new String(characteristic.getValue()).trim();
                    Log.i("BeaconLeProxy", "模组型号：" + modelNumber);
                    // The version is taken from the first 'V' onward, for example
                    // "CC2541_BEACON_V1.2" stores "V1.2". The model is then cut to the bare prefix
                    // before the update check and the save. Without a 'V', no version is
                    // stored.
                    if (modelNumber.startsWith("CC2541_BEACON")) {
                        int versionStart = modelNumber.indexOf('V');
                        if (versionStart >= 0) {
                            BeaconPreferences.setFirmwareVersion(context,
                                    modelNumber.substring(versionStart));
                        }
                        modelNumber = "CC2541_BEACON";
                    }

                    // The update check and the saved value both get the shortened model name, not
                    // the raw string.
                    UpdateChecker.checkFirmware(context, modelNumber);
                    BeaconPreferences.setModelNumberString(context, modelNumber);
                    BeaconLeManager.this.broadcastCharacteristic(deviceAddress,
                            ".util.BeaconLeProxy.ACTION_MODEL_NUMBER", characteristic);
                }
                else {
                    // Any other successful read goes out as generic data, with the UUID in the
                    // extras for receivers to tell them apart.
                    BeaconLeManager.this.broadcastCharacteristic(deviceAddress,
                            ".util.BeaconLeProxy.ACTION_DATA_AVAILABLE",
                            characteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(String deviceAddress,
                    BluetoothGattCharacteristic characteristic) {
                String characteristicUuid = characteristic.getUuid().toString();
                // Notifications from slot 1 go out as ACTION_NOTIFY_DATA; all others go out as
                // ACTION_DATA_AVAILABLE.
                if (GattUuids.CHARACTERISTICS[1].toString().equals(characteristicUuid)) {
                    BeaconLeManager.this.broadcastCharacteristic(deviceAddress,
                            ".util.BeaconLeProxy.ACTION_NOTIFY_DATA", characteristic);
                }
                else {
                    BeaconLeManager.this.broadcastCharacteristic(deviceAddress,
                            ".util.BeaconLeProxy.ACTION_DATA_AVAILABLE",
                            characteristic);
                }
            }
        };
        this.context = context;
    }

    /**
     * Used for connection-state events; the only extra is EXTRA_ADDRESS.
     */
    private void broadcastAddress(String deviceAddress, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(".util.BeaconLeProxy.EXTRA_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Adds the characteristic UUID as a string and its current value bytes, so receivers can parse
     * the payload without touching the GATT object.
     */
    private void broadcastCharacteristic(String deviceAddress, String action,
            BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.putExtra(".util.BeaconLeProxy.EXTRA_ADDRESS", deviceAddress);
        intent.putExtra(".util.BeaconLeProxy.EXTRA_UUID", characteristic.getUuid()
                .toString());
        intent.putExtra(".util.BeaconLeProxy.EXTRA_DATA", characteristic.getValue());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Sends the single byte field.typeId to slot 4. It returns false when the service is unbound
     * or bleService.write reports failure.
     */
    private boolean writeCommand(BeaconField field) {
        BleService bleService = this.bleService;
        if (bleService != null
                && bleService.write(this.gatt, this.characteristics[4], new byte[] {
                        field.typeId}, false)) {
            return true;
        }

        return false;
    }

    /**
     * Sends the data bytes unchanged to slot 2, with the same false flag as writeCommand.
     */
    private boolean writeData(byte[] data) {
        BleService bleService = this.bleService;
        if (bleService != null
                && bleService.write(this.gatt, this.characteristics[2], data, false)) {
            return true;
        }

        return false;
    }

    /**
     * Not synchronized. The context argument only matters on the call that creates the instance.
     */
    public static BeaconLeManager getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconLeManager(context);
        }

        return instance;
    }

    /**
     * Fills the five slots from GattUuids.SERVICE. A characteristic the service lacks leaves its
     * slot null. Slot 0 is switched to WRITE_TYPE_NO_RESPONSE, so writeBytes sends without waiting
     * for acknowledgement.
     */
    private void cacheCharacteristics() {
        if (this.gatt == null) {
            return;
        }

        BluetoothGattService service = this.gatt.getService(GattUuids.SERVICE);
        if (service == null) {
            return;
        }

        for (int i = 0; i < this.characteristics.length; ++i) {
            this.characteristics[i] = service.getCharacteristic(GattUuids.CHARACTERISTICS[i]);
        }

        BluetoothGattCharacteristic characteristic = this.characteristics[0];
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }

    /**
     * Registers all eleven actions this class broadcasts, so a receiver registered with this
     * filter gets every event.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_SERVICES_DISCOVERED");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_REG_DATA");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_MODEL_NUMBER");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_FIRMWARE_REVISION");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_NOTIFY_DATA");
        intentFilter.addAction(".util.BeaconLeProxy.ACTION_MTU_CHANGED");
        return intentFilter;
    }

    /**
     * Issues a read, not a write, on slot 3. The answer arrives in onCharacteristicRead and is
     * broadcast as ACTION_REG_DATA.
     */
    private boolean writeRegistration() {
        BleService bleService = this.bleService;
        if (bleService != null
                && bleService.read(this.gatt, this.characteristics[3])) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing before a connection has set deviceAddress. The outcome is reported through
     * onMtuChanged as ACTION_MTU_CHANGED.
     */
    public void requestMtu(int mtu) {
        BleService bleService = this.bleService;
        if (bleService != null && this.deviceAddress != null) {
            bleService.requestMtu(this.deviceAddress, mtu);
        }
    }

    /**
     * Targets slot 0, which cacheCharacteristics set to no-response writes. writeBill is passed as
     * write's fourth argument, where every other write here passes false.
     */
    public boolean writeBytes(byte[] bytes, boolean writeBill) {
        BleService bleService = this.bleService;
        if (bleService != null
                && bleService.write(this.gatt, this.characteristics[0], bytes, writeBill)) {
            return true;
        }

        return false;
    }

    /**
     * Passes enable to bleService.setAutoConnect for the current address, and has no effect before
     * a connection.
     */
    public void setNotify(boolean enable) {
        BleService bleService = this.bleService;
        if (bleService != null && this.deviceAddress != null) {
            bleService.setAutoConnect(this.deviceAddress, enable);
        }
    }

    /**
     * Automatic reconnection is turned off and a 5000 ms connect timeout is set before
     * initialize() is called.
     */
    public void onServiceConnected(IBinder service) {
        // The binder must be a BleService.LocalBinder. The value getService() returns, given gattCallback, becomes
        // the bleService every other method uses.
        this.bleService = ((BleService.LocalBinder)service).getService(this.gattCallback);
        this.bleService.setAutoReconnect(false);
        this.bleService.setConnectTimeout(5000);
        this.bleService.initialize();
    }

    /**
     * The first tick runs after 100 ms and then one runs every 6000 ms. Each tick sets the
     * listener again and restarts scanning. A second call while polling is ignored, so the first
     * call's listener stays in use.
     */
    public void startPolling(final BleScanner.ScanListener listener) {
        if (this.pollTimer == null) {
            this.pollTimer = new Timer();
            this.pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BeaconLeManager.this.beaconManager.setListener(listener);
                    BeaconLeManager.this.beaconManager.setScanning(true);
                }
            }, 100, 6000);
        }
    }

    /**
     * Can be called when not polling. It always stops scanning and clears the scanner listener.
     */
    public void stopPolling() {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }

        this.beaconManager.setScanning(false);
        this.beaconManager.setListener(null);
    }

    /**
     * The && short-circuits, so the data is written only if the command byte was written.
     */
    public boolean writeCommandAndData(BeaconField field, byte[] data) {
        if (this.writeCommand(field) && this.writeData(data)) {
            return true;
        }

        return false;
    }

    /**
     * Writes field.typeId to slot 4, the data to slot 2, then field.typeId to slot 4 again and
     * reads slot 3. It stops at the first step that fails.
     */
    public boolean writeCommandAndRegistration(BeaconField field, byte[] data) {
        if (this.writeCommandAndData(field, data) && this.writeCommandAndCheck(field)) {
            return true;
        }

        return false;
    }

    /**
     * Registers an extra listener on the service. It is dropped without notice if the service is
     * not bound yet.
     */
    public void addCallback(BleGattCallback listener) {
        BleService bleService = this.bleService;
        if (bleService != null) {
            bleService.addGattCallback(listener);
        }
    }

    /**
     * Only starts the attempt. The outcome arrives as onConnected, onConnectTimeout or
     * onConnectionError broadcasts.
     */
    public boolean connect(String deviceAddress, boolean autoPolling) {
        BleService bleService = this.bleService;
        if (bleService != null && bleService.connect(deviceAddress, autoPolling)) {
            return true;
        }

        return false;
    }

    /**
     * Needs a recorded address. Completion is reported by onDisconnected as
     * ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        if (this.bleService != null && this.deviceAddress != null) {
            Log.e("BeaconLeProxy", "disconnect()");
            this.bleService.disconnect(this.deviceAddress);
        }
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public BleService getService() {
        return this.bleService;
    }

    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    /**
     * Returns null when the service is not bound, so callers must check the result.
     */
    public OadHandler createBeacon(OadCallback callback, OadType oad) {
        BleService bleService = this.bleService;
        OadHandler oadHandler = null;
        if (bleService != null) {
            oadHandler = OadFactory.create(bleService, callback, oad);
        }

        return oadHandler;
    }

    /**
     * Because deviceAddress survives a disconnect, the answer comes from the service's live
     * connection state, not from the field.
     */
    public boolean isConnected() {
        BleService bleService = this.bleService;
        if (bleService != null && this.deviceAddress != null
                && bleService.getConnectionState(this.deviceAddress) == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }

        return false;
    }

    /**
     * Queries the default adapter directly, without using bleService.
     */
    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * The value comes back asynchronously through onCharacteristicRead. The boolean only says
     * whether the read was issued.
     */
    public boolean readSoftwareRevision() {
        BleService bleService = this.bleService;
        if (bleService != null
                && bleService.readDeviceInfo(this.deviceAddress, DeviceInfoType.Software_Revision)) {
            return true;
        }

        return false;
    }

    /**
     * Called from the second discovery timer tick. The value arrives through onCharacteristicRead.
     */
    public boolean readModelNumber() {
        BleService bleService = this.bleService;
        if (bleService != null
                && bleService.readDeviceInfo(this.deviceAddress, DeviceInfoType.Model_Number)) {
            return true;
        }

        return false;
    }

    /**
     * Sends the command byte, then reads slot 3, whose answer is broadcast as ACTION_REG_DATA.
     */
    public boolean writeCommandAndCheck(BeaconField field) {
        if (this.writeCommand(field) && this.writeRegistration()) {
            return true;
        }

        return false;
    }

    /**
     * Stops scanning and detaches gattCallback. The singleton keeps its service, gatt and address.
     */
    public void reset() {
        this.stopPolling();
        this.removeCallback(this.gattCallback);
    }

    public void removeCallback(BleGattCallback listener) {
        BleService bleService = this.bleService;
        if (bleService != null) {
            bleService.removeGattCallback(listener);
        }
    }
}
