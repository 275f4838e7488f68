/*
 * Robolectric tests of peripheral mode, in which PeripheralService opens a GATT server and
 * SlaverActivity drives it, while the Bluetooth shadows play the remote central. Each test starts
 * the service, routes bindService to its binder and pulls the server out of the service by
 * reflection. It then fires the server callbacks by hand and runs the main looper after each step,
 * so the screen's counters and log catch up. The tests cover the advertising settings, incoming
 * writes, notifications gated on the client configuration descriptor, the MTU cap, prepared
 * writes, and services added in the GattServerSettings editor and served after a restart.
 */
package com.telvitor.slaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.telvitor.ble_datatrans.R;
import com.telvitor.slaver.ui.GattServerSettings;
import com.telvitor.slaver.ui.SlaverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import ble.model.GattService;

/** Peripheral mode (J22): the phone as GATT server, a central played by the server shadow. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralModeTest {
    /**
     * RX is the characteristic the central writes to and TX the one the phone's sent text is put
     * on; CCCD is the standard client characteristic configuration descriptor, whose write turns
     * notifications on.
     */
    private static final UUID RX = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID TX = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice central;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Multiple-advertisement support is switched on so the adapter offers an LE advertiser.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        central = adapter.getRemoteDevice("11:22:33:44:55:66");
    }

    private PeripheralService startService() {
        // Only create() runs, not onStartCommand; the bindService mapping below hands the screen
        // this instance's binder, fetched with a null intent.
        PeripheralService service = Robolectric.buildService(PeripheralService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PeripheralService.class), service.onBind(null));
        return service;
    }

    /** The server the service opened, registered with the stack as a device's would be. */
    private static BluetoothGattServer server(PeripheralService service) {
        // Both fields are reached by name: the service's private field server, and the platform's
        // mServerIf, set to 1; renaming the service's field breaks every test here.
        BluetoothGattServer server = ReflectionHelpers.getField(service, "server");
        ReflectionHelpers.setField(server, "mServerIf", 1);
        return server;
    }

    private static void idle() {
        // Runs every task already queued on the main looper, so results posted to the screen land
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void advertisesConnectsReceivesWritesAndNotifies() {
        PeripheralService service = startService();
        SlaverActivity activity = Robolectric.buildActivity(SlaverActivity.class).setup().get();
        idle();
        BluetoothGattServer server = server(service);
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();

        ((EditText) activity.findViewById(R.id.slaver_device_name)).setText("Robo Peripheral");
        ((EditText) activity.findViewById(R.id.slaver_service_data)).setText("0102");
        ((android.widget.Spinner) activity.findViewById(R.id.slaver_power)).setSelection(1);
        ((android.widget.Spinner) activity.findViewById(R.id.slaver_mode)).setSelection(0);
        // connect is clicked before the advertising toggle. The log check then reads the settings'
        // own text: spinner position 1 gives power level 1, position 0 gives mode 0, and
        // connectable is false.
        activity.findViewById(R.id.slaver_connect).performClick();
        activity.findViewById(R.id.slaver_adv_toggle).performClick();
        idle();
        // The typed device name becomes the adapter's name.
        assertEquals("Robo Peripheral", adapter.getName());
        assertTrue(ShadowLog.getLogsForTag("PeripheralService").stream().anyMatch(l -> l.msg.startsWith("advertising Robo Peripheral")
                && l.msg.contains("mAdvertiseMode=0") && l.msg.contains("mAdvertiseTxPowerLevel=1")
                && l.msg.contains("mAdvertiseConnectable=false")));

        shadowOf(server).notifyConnection(central);
        idle();
        assertEquals("11:22:33:44:55:66", activity.getSupportActionBar().getSubtitle());

        BluetoothGattCharacteristic rx = server.getService(BleUtils.getPrimaryUuid(app).getUuid()).getCharacteristic(RX);
        // Request id 7, not prepared, response needed, offset 0: five bytes arrive, so the receive
        // total reads 5, one log line ends with the hex and the text of the bytes, and one
        // response goes back.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 7, rx, false, true, 0, "hello".getBytes());
        idle();
        assertEquals("5", ((TextView) activity.findViewById(R.id.slaver_byte_total_receive)).getText().toString());
        ListView log = activity.findViewById(R.id.slaver_message_panel);
        assertEquals(1, log.getAdapter().getCount());
        assertTrue(((String) log.getAdapter().getItem(0)).endsWith("68 65 6C 6C 6F/hello"));
        assertEquals(1, shadowOf(server).getResponses().size());

        // Nothing is notified until the central turns notifications on.
        TextView txTotal = activity.findViewById(R.id.slaver_byte_total_send);
        ((EditText) activity.findViewById(R.id.slaver_input_text)).setText("ping");
        activity.findViewById(R.id.slaver_send_text).performClick();
        idle();
        // Without the descriptor write the send is dropped, so the send total stays 0.
        assertEquals("0", txTotal.getText().toString());

        BluetoothGattCharacteristic tx = rx.getService().getCharacteristic(TX);
        // The descriptor write goes straight to the server callback, not through the shadow.
        callback.onDescriptorWriteRequest(central, 8, tx.getDescriptor(CCCD), false, true, 0,
                android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        activity.findViewById(R.id.slaver_send_text).performClick();
        idle();
        // After it, the same send puts ping on TX and counts 4 bytes.
        assertEquals("4", txTotal.getText().toString());
        assertEquals("ping", new String(tx.getValue()));

        // Text is capped at MTU - 3 bytes.
        callback.onMtuChanged(central, 30);
        idle();
        assertEquals("30", ((TextView) activity.findViewById(R.id.slaver_byte_max)).getText().toString());
        EditText input = activity.findViewById(R.id.slaver_input_text);
        // With an MTU of 30 the input takes at most 30 - 3 = 27 characters, so this 43-character
        // text is cut to 27.
        input.setText("this text is longer than twenty-seven bytes");
        assertEquals(27, input.getText().length());

        // After the central disconnects, a send changes nothing and the total stays at 4.
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        activity.findViewById(R.id.slaver_send_text).performClick();
        idle();
        assertEquals("4", txTotal.getText().toString());
    }

    @Test
    public void preparedWriteChunksAreJoinedAndShownOnceWhenExecuted() {
        PeripheralService service = startService();
        SlaverActivity activity = Robolectric.buildActivity(SlaverActivity.class).setup().get();
        idle();
        BluetoothGattServer server = server(service);
        shadowOf(server).notifyConnection(central);
        idle();

        BluetoothGattCharacteristic rx = server.getService(BleUtils.getPrimaryUuid(app).getUuid()).getCharacteristic(RX);
        // Both writes are prepared and need a response; "hello " is six bytes, so the second chunk
        // starts at offset 6. onExecuteWrite with true joins them into one log line.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, rx, true, true, 0, "hello ".getBytes());
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 2, rx, true, true, 6, "world".getBytes());
        shadowOf(server).getGattServerCallback().onExecuteWrite(central, 3, true);
        idle();
        ListView log = activity.findViewById(R.id.slaver_message_panel);
        assertEquals(1, log.getAdapter().getCount());
        assertTrue(((String) log.getAdapter().getItem(0)).endsWith("/hello world"));
        // Three responses: one for each prepared chunk and one for the execute.
        assertEquals(3, shadowOf(server).getResponses().size());
    }

    @Test
    public void serviceAddedInEditorIsStoredAndServedAfterRestart() {
        GattServerSettings settings = Robolectric.buildActivity(GattServerSettings.class).setup().get();
        ExpandableListAdapter list = ((ExpandableListView) settings.findViewById(R.id.gatt_list)).getExpandableListAdapter();
        // The editor starts with one group before any edit.
        assertEquals(1, list.getGroupCount());

        // A UUID that is taken, then one that is not a UUID, are refused.
        shadowOf(settings).clickMenuItem(R.id.gatt_settings_add_service);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_ok).performClick();
        // The first OK is pressed on the dialog's starting text and must set an error on the UUID
        // field.
        assertNotNull(((EditText) dialog.findViewById(R.id.edit_uuid)).getError());
        ((EditText) dialog.findViewById(R.id.edit_uuid)).setText("0000aaaa-0000-1000-8000");
        // An incomplete UUID keeps the dialog open.
        dialog.findViewById(R.id.button_ok).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_uuid)).setText("0000aaaa-0000-1000-8000-00805f9b34fb");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals(2, list.getGroupCount());
        assertEquals("0000aaaa-0000-1000-8000-00805f9b34fb", ((GattService) list.getGroup(1)).getName());
        // The new service is shown as a second group, named by its UUID, and also stored, so
        // loadServices returns two.
        assertEquals(2, BleUtils.loadServices(app).size());

        PeripheralService service = startService();
        BluetoothGattServer server = server(service);
        // Only the first stored service is on the server at start; the second is added once
        // onServiceAdded reports the first.
        BluetoothGattService first = server.getServices().get(0);
        assertNull(server.getService(UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb")));
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, first);
        assertNotNull(server.getService(UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb")));
    }
}
