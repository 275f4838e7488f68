package ble3;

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

    public void onServicesDiscovered(String address) {}

    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {}
    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {}
    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic, int mtu) {}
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
