/*
 * Exercises the BleScanner singleton with Robolectric's shadow LE scanner, and the BeaconInfo
 * parser on raw advertising records. The first test queues one result, starts the scan and runs
 * five seconds of main-looper time. It then checks the listener's events and the record the
 * listener was handed. The second checks that a record whose last structure claims more bytes than
 * remain still keeps the structures before it.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import ble3.BeaconInfo;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    /** Flags, the name "Test", iBeacon-style manufacturer data, service UUID 0x180F and its data. */
    private static final byte[] RECORD = {
            0x02, 0x01, 0x06,
            0x05, 0x09, 'T', 'e', 's', 't',
            0x05, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            0x03, 0x03, 0x0F, 0x18,
            0x04, 0x16, 0x0F, 0x18, 0x55,
            0x00, 0x00};

    @Test
    public void scanResultReachesListenerWithNameAndParsedRecord() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<String> events = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();
        BleScanner scanner = BleScanner.getInstance();
        // The listener records events in call order; only "stopped" is checked by position, the
        // others by membership.
        scanner.setListener(new BleScanner.ScanListener() {
            @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                events.add(device.getName() + " " + rssi);
                records.add(scanRecord);
            }
            @Override public void onScanFailed(int errorCode) { events.add("failed"); }
            @Override public void onScanStarted() { events.add("started"); }
            @Override public void onScanStopped() { events.add("stopped"); }
        });
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName("Test");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(RECORD), -60, 0));
        scanner.setScanning(true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // The shadow hands over results it holds as the scan starts; the scan stops itself at 5 s.
        assertTrue(events.containsAll(List.of("started", "Test -60")));
        assertEquals("stopped", events.get(events.size() - 1));
        BeaconInfo info = BeaconInfo.parse(records.get(0));
        assertEquals("Test", info.getName());
        // Manufacturer data is the whole payload after the type byte, company ID included: length
        // 5 covers type FF plus 4C 00 02 15.
        assertArrayEquals(new byte[]{0x4C, 0x00, 0x02, 0x15}, info.getManufacturerData());
        // The 16-bit UUID 0x180F, read from 0F 18 low byte first and widened with the Bluetooth
        // base UUID.
        ParcelUuid battery = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        assertEquals(List.of(battery), info.getServiceUuids());
        // The service-data structure 04 16 0F 18 55 holds the UUID in its first two bytes and 0x55
        // as its data.
        assertArrayEquals(new byte[]{0x55}, info.getServiceData(battery));
    }

    @Test
    public void structureRunningPastTheRecordEndsItAndTheOnesBeforeStay() {
        // Length 3, type FF gives 4C 00. Then length 9, type 09 needs eight bytes but only 'T' is
        // left, so the name is dropped and stays null.
        BeaconInfo info = BeaconInfo.parse(new byte[]{0x03, (byte) 0xFF, 0x4C, 0x00, 0x09, 0x09, 'T'});
        assertArrayEquals(new byte[]{0x4C, 0x00}, info.getManufacturerData());
        assertNull(info.getName());
    }
}
