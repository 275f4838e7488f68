/*
 * Drives GeneralActivity end to end against a shadowed module that offers the secondary service
 * with eight notifying characteristics, plus a device-information service holding a model and a
 * version string. The test resets LeProxy's singleton, binds a fresh proxy to a started BleService
 * and connects directly. It then plays the module by calling the GATT callback by hand:
 * descriptor-write confirmations, notifications and finally a disconnection. Each step checks
 * state the previous one left, so the order matters: counters are checked before the reset, and
 * the time frame the info tab writes is later echoed back as the module's report.
 */
package com.telvitor.ble_datatrans.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.ixreno.ble.BleService;
import com.telvitor.ble_datatrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.bluetooth2.LeProxy;
import app.gatt.GattUuids;
import ble2.BleUuids;
import ble2.TimeFrames;

/** The four-channel module (J12), a module with the 0x2000 service played by the GATT shadow. */
@RunWith(RobolectricTestRunner.class)
public class GeneralActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    /**
     * Builds the characteristic at index i of BleUuids.secondaryCharUuids, readable and writable.
     * It gets a client-configuration descriptor so the screen has something to write when it
     * switches notifications on, and it is added to the service before being returned.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int i, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BleUuids.secondaryCharUuids[i], properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** Lets the screen's timer threads run until done holds (at most 5 s), running what they post. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms so background threads get time, then runs up to 1 s of queued
        // main-looper work. The loop exits as soon as done holds and gives up silently after 100
        // rounds, leaving the assertions that follow to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void handshakeChannelsAndTimeSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clearing the static instance makes getInstance below build a new proxy instead of
        // returning one kept from an earlier test.
        ReflectionHelpers.setStaticField(LeProxy.class, "instance", null);
        BleService bleService = Robolectric.setupService(BleService.class);
        LeProxy proxy = LeProxy.getInstance(app);
        proxy.bindService(bleService.onBind(new Intent(app, BleService.class)));
        proxy.connectDirect(ADDRESS);
        BluetoothGatt gatt = bleService.getGatt(ADDRESS);
        ShadowBluetoothGatt module = shadowOf(gatt);

        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService general = new BluetoothGattService(BleUuids.secondaryServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[8];
        for (int i = 0; i < 8; i++) {
            chars[i] = characteristic(general, i, rw);
            // The shadow only lets notifications be enabled on characteristics allowed here, so
            // all eight are allowed.
            module.allowCharacteristicNotification(chars[i]);
        }
        // 0x5A is 90, the value the info tab later shows as 90% battery.
        chars[6].setValue(new byte[]{0x01, 0x5A});
        BluetoothGattService info = new BluetoothGattService(GattUuids.infoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(GattUuids.modelCharUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue("GM-4");
        info.addCharacteristic(model);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(GattUuids.versionCharUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue("V1.2");
        info.addCharacteristic(version);
        module.addDiscoverableService(general);
        module.addDiscoverableService(info);
        module.notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        GeneralActivity activity = Robolectric.buildActivity(GeneralActivity.class).setup().get();
        // Waits for a latest write whose first byte is 0xF0, then requires that write to be
        // exactly F0 41.
        settle(() -> module.getLatestWrittenBytes() != null && module.getLatestWrittenBytes()[0] == (byte) 0xF0);
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x41}, module.getLatestWrittenBytes());
        // The module confirms each notification switch, letting the next queued request go out.
        for (BluetoothGattCharacteristic c : chars) {
            BluetoothGattDescriptor config = c.getDescriptor(GattUuids.CLIENT_CONFIG);
            // Only descriptors the screen actually wrote have a value; the others stay null and
            // get no confirmation.
            if (config.getValue() != null) {
                module.getGattCallback().onDescriptorWrite(gatt, config, BluetoothGatt.GATT_SUCCESS);
            }
        }
        // The descriptor of chars[5], 0x2006, must now hold the enable-notification value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                chars[5].getDescriptor(GattUuids.CLIENT_CONFIG).getValue());

        // A notification on 0x2001 lands in channel 1's buffer and counter.
        chars[0].setValue(new byte[]{0x0A, 0x0B});
        module.getGattCallback().onCharacteristicChanged(gatt, chars[0]);
        ShadowLooper.idleMainLooper();
        // The received text is tagged with the channel and shows the bytes in hex, and the counter
        // counts bytes: two bytes give 2.
        assertEquals("CH1[0A 0B]\n", ((TextView) activity.findViewById(R.id.rx_data)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.rx_count)).getText().toString());

        // Text sent on channel 2 is written to 0x2002.
        ((CheckBox) activity.findViewById(R.id.tx_channel_cBox_1)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_ascii)).setChecked(true);
        ((EditText) activity.findViewById(R.id.edt_input)).setText("hi");
        // The second channel's box is tx_channel_cBox_1. With ASCII on, the two characters go out
        // as two raw bytes, so the sent counter reads 2.
        activity.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals("hi".getBytes(), module.getLatestWrittenBytes());
        assertEquals("hi", chars[1].getStringValue(0));
        assertEquals("2", ((TextView) activity.findViewById(R.id.tx_count)).getText().toString());

        // Periodic sending with no interval is refused: the box unchecks and the interval error shows.
        ((EditText) activity.findViewById(R.id.edt_interval)).setText("");
        CheckBox periodic = activity.findViewById(R.id.btn_periodic);
        periodic.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertFalse(periodic.isChecked());
        assertEquals(activity.getString(R.string.msg_interval_err), ShadowToast.getTextOfLatestToast());

        // On this tab the options button resets the counters.
        android.widget.Button reset = activity.findViewById(R.id.options_btn);
        // The options button's label depends on the tab: reset_counters here, action_sync on the
        // info tab.
        assertEquals(activity.getString(R.string.reset_counters), reset.getText().toString());
        reset.performClick();
        assertEquals("0", ((TextView) activity.findViewById(R.id.rx_count)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.rx_data)).getText().toString());

        // The device info tab syncs the time on open: the frame written to 0x2006 reads back as now.
        String before = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        ((FragmentTabHost) activity.findViewById(R.id.gen_tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        TextView versionView = activity.findViewById(R.id.version_str);
        // Waiting for the version text gives the tab's opening reads and sync time to finish
        // before chars[5] is inspected.
        settle(() -> versionView.getText().length() > 0);
        // TimeFrames turns the frame the screen wrote into chars[5] back into a date string.
        String synced = TimeFrames.parseTimeFrame(chars[5].getValue());
        assertTrue(synced, synced.startsWith(before));
        // The module reports its new time on 0x2006.
        module.getGattCallback().onCharacteristicChanged(gatt, chars[5]);
        ShadowLooper.idleMainLooper();
        assertEquals(synced, ((TextView) activity.findViewById(R.id.dev_time_str)).getText().toString());
        assertEquals("90%", ((TextView) activity.findViewById(R.id.bat_val)).getText().toString());
        assertEquals("GM-4", ((TextView) activity.findViewById(R.id.dev_model)).getText().toString());
        assertEquals("V1.2", ((TextView) activity.findViewById(R.id.version_str)).getText().toString());
        assertEquals(ADDRESS, ((TextView) activity.findViewById(R.id.mac_addr)).getText().toString());

        // On this tab the options button syncs again, once the first sync's timer has ended.
        Thread.sleep(500);
        // Emptying chars[5] lets the wait below notice the new write by its length becoming
        // non-zero; the resync frame is eight bytes long.
        chars[5].setValue(new byte[0]);
        android.widget.Button options = activity.findViewById(R.id.options_btn);
        assertEquals(activity.getString(R.string.action_sync), options.getText().toString());
        options.performClick();
        settle(() -> chars[5].getValue().length > 0);
        assertEquals(8, chars[5].getValue().length);

        // A dropped link asks whether to go back.
        module.notifyDisconnection(ADDRESS);
        // Idling lets the disconnection reach the screen, which must then show an alert dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
