/*
 * Wraps one scan hit: the device, its signal strength, and beacon data parsed from the raw scan
 * record at construction. Only the device is exposed.
 */
package app.ble.scan;

import android.bluetooth.BluetoothDevice;

import ble3.BeaconInfo;

public final class ScanResultData {
    private final BluetoothDevice device;
    private final int rssi;

    private final BeaconInfo beaconInfo;


    ScanResultData(BluetoothDevice device, int rssi, byte[] scanRawData) {
        this.device = device;
        this.rssi = rssi;


        beaconInfo = BeaconInfo.parse(scanRawData);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

}
