package ble3;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Listener with no-op defaults, so subclasses override only the events they need. Most events
 * carry the device address to tell connections apart. onNotificationToggled identifies its target
 * by service and characteristic UUID instead.
 */
public abstract class BleGattCallback {

    public void onConnected(String address) {}
    public void onDisconnected(String address) {}
    public void onConnectTimeout(String address) {}
    public void onConnectionError(String address, int status, int newState) {}

    public void onServicesDiscovered(String address) {}

    /** A read has completed; by default a successful one is handed on as a value. */
    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) onCharacteristicRead(address, characteristic);
    }
    /** A value from the device: a successful read, or by default a notification or indication. */
    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {}
    /** A write has completed; by default it is handed on under its other name below. */
    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicChanged(address, characteristic, status);
    }
    /** A write has completed with this status (the value written is in the characteristic). */
    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic, int status) {}
    /** A notification or indication; by default it is handed on as a value. */
    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
        onCharacteristicRead(address, characteristic);
    }
    /** The bytes of a notification or indication as they arrived. */
    public void onValueReceived(String address, byte[] data) {}

    public void onDescriptorRead(String address, BluetoothGattDescriptor descriptor, int status) {}
    public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {}

    public void onMtuChanged(String address, int mtu, int status) {}

    public void onRssiRead(String address, int rssi, int status) {}

    public void onNotificationToggled(UUID serviceUuid, UUID charUuid, boolean enabled) {}

    public void onConnectionUpdated(String address, int interval, int latency, int timeout) {}

    public void onPhyUpdated(String address, int txPhy, int rxPhy, int status) {}

    public void onConnectionParamsChanged(String address, int interval, int latency) {}

    public void onPairingRequested(String address, String deviceName, int pin, int variant) {}

    public void onServiceChanged(String address) {}

    public void onBondStateChanged(String address, int bondState) {}
}
