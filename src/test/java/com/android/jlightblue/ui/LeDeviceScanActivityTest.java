/*
 * Drives the scan screen under Robolectric. With permissions granted, GPS and the adapter on, and
 * LargeMtuActivity as the screen's target, it waits for the scan to start and feeds two built
 * advertisements to the registered ScanCallback. It then checks a row of the reversed list, the
 * long-press info dialog, and the Intent extras sent for a tapped row.
 */
package com.android.jlightblue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.LargeMtuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LeDeviceScanActivityTest {

    /**
     * Builds a raw advertising record with a single AD structure: a length byte counting the type
     * byte plus the name, type 9 (Complete Local Name), then the name. For "First" that is 6, 9,
     * then five name bytes, 7 in all. Names must be ASCII so that name.length() matches the byte
     * count.
     */
    private static ScanResult advert(String address, String name, int rssi) {
        byte[] record = new byte[2 + name.length()];
        record[0] = (byte) (1 + name.length());
        record[1] = 9;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        ScanRecord parsed = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, record));
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), parsed, rssi, 0);
    }

    @Test
    public void listsScannedDevicesAndOpensTheTargetForTheTappedOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Set before the activity is built; both the title check and the started Intent show the
        // screen using it.
        LeDeviceScanActivity.controlActivityClass = LargeMtuActivity.class;
        LeDeviceScanActivity activity = Robolectric.buildActivity(LeDeviceScanActivity.class).setup().get();
        assertEquals(app.getString(R.string.activity_label_large_mtu), activity.getSupportActionBar().getTitle().toString());

        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        GattModule.await(() -> !scanner.getScanCallbacks().isEmpty()); // the scan timer's first tick
        // Both results go to the first registered callback; the idle afterwards runs the list
        // updates they post.
        ScanCallback scan = scanner.getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("00:11:22:33:44:01", "First", -80));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("00:11:22:33:44:02", "Second", -70));
        GattModule.idle(10);

        ListView list = activity.findViewById(R.id.list_device);
        assertEquals(2, list.getAdapter().getCount());
        // Reversing puts Second, which was found last, in row 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reverse_list));
        // getView with no row to reuse builds row 0 fresh, and the clicks below use that row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Second", ((TextView) row.findViewById(R.id.ble_summaryTV)).getText().toString());
        assertEquals("00:11:22:33:44:02", ((TextView) row.findViewById(R.id.ble_addressTV)).getText().toString());

        // A long press opens an info dialog whose text starts with the address and includes the
        // name.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        String info = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        assertTrue(info, info.startsWith("Address: 00:11:22:33:44:02") && info.contains("Name: Second"));
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LargeMtuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:02", next.getStringExtra("com.android.jlightblue.EXTRA_ADDRESS"));
        assertEquals("Second", next.getStringExtra("com.android.jlightblue.EXTRA_NAME"));
    }

}
