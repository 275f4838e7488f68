/*
 * Tracks one scanned Bluetooth LE device. It holds the device's address, type and signal strength,
 * plus a name taken from the device or, failing that, from its parsed scan record. Each updateRssi
 * marks the device inactive and schedules a task that reactivates it after 2000 ms, cancelling any
 * task still pending. These tasks run on one timer shared by all instances. Time passed to
 * addElapsedTime ages the reading.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import ble3.BeaconInfo;

public class BleDevice implements Comparable {
    private final String address;
    private final int deviceType;
    private BeaconInfo scanRecord;
    private String name;
    private int rssi;
    private boolean active = true;
    private long accumulatedTime;
    /**
     * Daemon timer, so pending reactivations do not keep the process alive.
     */
    private static final Timer REACTIVATION_TIMER = new Timer(true);
    private TimerTask reactivationTask;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        address = device.getAddress();
        deviceType = device.getType();
        this.rssi = rssi;
        this.scanRecord = BeaconInfo.parse(scanRecord);
        if (device.getName() == null) {
            if (this.scanRecord != null) {
                name = this.scanRecord.getName();
            }
        } else {
            name = device.getName();
        }
    }

    static void setActive(BleDevice obj, boolean active) {
        obj.active = active;
    }

    private void scheduleReactivation() {
        if (reactivationTask != null) {
            reactivationTask.cancel();
        }
        reactivationTask = new TimerTask() {
            @Override
            public void run() {
                BleDevice.setActive(BleDevice.this, true);
            }
        };
        REACTIVATION_TIMER.schedule(reactivationTask, 2000);
    }

    public int compareByRssi(BleDevice o) {
        // Sorts stronger signals first: with this at -50 and o at -80, the result is -80 - (-50) =
        // -30, so this comes before o.
        return o.rssi - rssi;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int compareTo(Object o) {
        return compareByRssi((BleDevice) o);
    }

    public BeaconInfo getScanRecord() {
        return scanRecord;
    }

    public String getDisplayName(Context context) {
        return name == null
                ? context.getString(2131821089)
                : name;
    }

    @Override
    public boolean equals(Object obj) {
        // Two devices are equal when their addresses match, whatever their signal or name.
        return obj instanceof BleDevice
                ? ((BleDevice) obj).getAddress().equals(address)
                : super.equals(obj);
    }

    public int getRssi() {
        return rssi;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isActive() {
        return active;
    }

    public void addElapsedTime(long ms) {
        accumulatedTime += ms;

        // Once more than 10000 ms pass without updateRssi, the signal is pushed to -127 so the
        // device sorts last; updateRssi resets the count.
        if (accumulatedTime > 10000) {
            rssi = -127;
        }
    }

    public void updateRssi(int rssi) {
        active = false;
        this.rssi = rssi;
        accumulatedTime = 0;
        scheduleReactivation();
    }
}
