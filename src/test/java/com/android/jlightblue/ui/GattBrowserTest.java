package com.android.jlightblue.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvitor.ble_datatrans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import app.gatt.GattUuids;

@RunWith(RobolectricTestRunner.class)
public class GattBrowserTest {
    static final UUID GAP = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Flags, then the complete name "Module". */
    static final byte[] RECORD = {2, 1, 6, 7, 9, 'M', 'o', 'd', 'u', 'l', 'e'};

    GattModule module;
    DeviceControlActivity control;

    @Before
    public void connect() {
        GattModule.bindProxy();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
                .putExtra(DeviceControlActivity.EXTRA_NAME, "Module")
                .putExtra(DeviceControlActivity.EXTRA_ADDRESS, GattModule.ADDRESS)
                .putExtra(DeviceControlActivity.EXTRA_SCAN_RECORD, RECORD);
        control = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        module = new GattModule().attach(
                GattModule.service(GAP, GattModule.RWN, GattUuids.deviceNameCharUuid),
                GattModule.service(FFF0, GattModule.RWN, FFF1));
    }

    private View tab(int position) {
        control.getSupportActionBar().setSelectedNavigationItem(position);
        GattModule.idle(20);
        Fragment fragment = control.getSupportFragmentManager().findFragmentByTag(String.valueOf(position));
        return fragment.getView();
    }

    /** The position of a service in the GATT tab; discovery keeps no order. */
    private int group(UUID service) {
        ExpandableListAdapter adapter = ((ExpandableListView) tab(0)).getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (((BluetoothGattService) adapter.getGroup(i)).getUuid().equals(service)) return i;
        }
        return -1;
    }

    /** Opens the details of a characteristic from the GATT tab, as a tap does. */
    private CharacteristicDetailsActivity details(UUID service, int child) {
        int group = group(service);
        ExpandableListView list = (ExpandableListView) tab(0);
        list.expandGroup(group);
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        Intent next = shadowOf(control).getNextStartedActivity();
        return Robolectric.buildActivity(CharacteristicDetailsActivity.class, next).setup().get();
    }

    private static String record(Activity activity, int listId) {
        ListAdapter adapter = (ListAdapter) ((AdapterView<?>) activity.findViewById(listId)).getAdapter();
        if (adapter.getCount() == 0) return null;
        return ((TextView) adapter.getView(0, null, null).findViewById(R.id.ble_titleTV)).getText().toString();
    }

    private static void writeHex(CharacteristicDetailsActivity details, String hex) {
        details.findViewById(R.id.hex_message_button).performClick();
        Intent editor = shadowOf(details).getNextStartedActivityForResult().intent;
        shadowOf(details).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("extra_hex_string", hex));
        GattModule.idle(20);
    }

    @Test
    public void gattTabListsServicesAndDetailsReadWriteAndNotify() {
        ExpandableListAdapter services = ((ExpandableListView) tab(0)).getExpandableListAdapter();
        assertEquals(2, services.getGroupCount());
        TextView name = services.getGroupView(group(GAP), false, null, null).findViewById(R.id.ble_uuidTV);
        assertEquals("Generic Access", name.getText().toString());
        assertEquals(1, services.getChildrenCount(group(FFF0)));
        assertEquals(FFF1, ((BluetoothGattCharacteristic) services.getChild(group(FFF0), 0)).getUuid());

        BluetoothGattCharacteristic chr = module.chr(FFF0, FFF1);
        BluetoothGattDescriptor presentation = new BluetoothGattDescriptor(GattUuids.PRESENTATION_FORMAT, 0x11);
        presentation.setValue(new byte[]{0x06, 0, 0, 0x27, 1, 0, 0}); // uint16, as a read of it leaves it
        chr.addDescriptor(presentation);
        CharacteristicDetailsActivity details = details(FFF0, 0);
        String info = ((TextView) details.findViewById(R.id.char_info)).getText().toString();
        assertTrue(info, info.endsWith("Value Format: uint16"));
        chr.setValue(new byte[]{0x01, 0x2A});
        details.findViewById(R.id.read_button).performClick();
        GattModule.idle(20);
        assertEquals("0x012A/\u0001*", record(details, R.id.decimal_list));

        writeHex(details, "0G");
        assertTrue(module.writes.isEmpty());
        assertNull(record(details, R.id.byte_array_list));
        writeHex(details, "01 02");
        assertArrayEquals(new byte[]{1, 2}, module.writes.get(0));
        assertEquals("0x0102", record(details, R.id.byte_array_list));
        assertEquals("0x0102/\u0001\u0002", record(details, R.id.text_list));
        ((AdapterView<?>) details.findViewById(R.id.byte_array_list)).performItemClick(null, 0, 0);
        GattModule.idle(20);
        assertArrayEquals(new byte[]{1, 2}, module.writes.get(1));
        assertEquals(2, ((AdapterView<?>) details.findViewById(R.id.descriptor_list)).getAdapter().getCount());

        details.findViewById(R.id.notify_toggle).performClick();
        GattModule.idle(20);
        assertArrayEquals(new byte[]{1, 0}, chr.getDescriptor(GattUuids.CLIENT_CONFIG).getValue());
        module.notify(chr, (byte) 0x33, (byte) 0x44);
        assertTrue(((TextView) details.findViewById(R.id.current_value)).getText().toString().endsWith("\n33 44"));
    }

    @Test
    public void writingTheDeviceNameRenamesTheScreen() {
        writeHex(details(GAP, 0), "41 42");
        assertEquals("AB", control.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void advertisingTabShowsTheRecordGiven() {
        String text = ((TextView) ((android.view.ViewGroup) tab(1)).getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith("[ 02 01 06 07 09 4D 6F 64 75 6C 65 ]"));
        assertTrue(text, text.contains("Name: Module"));
    }
}
