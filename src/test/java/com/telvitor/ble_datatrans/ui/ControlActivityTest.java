package com.telvitor.ble_datatrans.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixreno.ble.BleService;
import com.telvitor.ble_datatrans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.UUID;

import adc.control.SeekBarAdapter;
import app.ble.fragment.ATFragment;
import app.ble.fragment.TransferFragment;
import app.bluetooth2.LeProxy;
import app.ble.model.KeyInfo;
import app.ble.model.Settings;
import ble.DeviceModel;
import ble2.BleUuids;
import db.KeysDatabase;
import db.SeekbarDatabase;

/** Tab 0 (J3), tab 1 (J4) and tab 5 (J10) of the control screen against a shadowed module. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final ModuleStandIn module = new ModuleStandIn(ADDRESS);

    @Before
    public void connectModule() throws Exception {
        module.connect(ModuleStandIn.service(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids));
    }

    private static void idle(long ms) {
        ModuleStandIn.idle(ms);
    }

    private ControlActivity open(DeviceModel model) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("LeProxy.EXTRA_DEVICE_ADDRESS", ADDRESS)
                .putExtra("LeProxy.EXTRA_MODEL_NUMBER", model);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    private Fragment tab(ControlActivity activity, int index) {
        String[] titles = activity.getResources().getStringArray(R.array.main_tab_titles);
        return activity.getSupportFragmentManager().findFragmentByTag(titles[index]);
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void dataTabSendsHexCountsItAndLogsNotifications() throws Exception {
        ControlActivity activity = open(DeviceModel.CC2541);
        View view = tab(activity, 0).getView();
        EditText input = view.findViewById(R.id.edit_data);
        input.setText("A1 B2");
        view.findViewById(R.id.btn_send).performClick();
        idle(100);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, module.written());
        assertEquals("2", ((TextView) view.findViewById(R.id.tx_count)).getText().toString());

        module.notify(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids[1], new byte[]{0x01, 0x02, 0x03});
        ListView log = view.findViewById(R.id.log_list);
        for (int i = 0; i < 50 && log.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertTrue(log.getAdapter().getItem(0).toString().endsWith("01 02 03"));
        assertEquals("3", ((TextView) view.findViewById(R.id.rx_count)).getText().toString());

        // Empty input sends nothing; text that is no hex is filtered out by the input watcher.
        input.setText("xyz");
        assertEquals("", input.getText().toString());
        view.findViewById(R.id.btn_send).performClick();
        assertEquals("2", ((TextView) view.findViewById(R.id.tx_count)).getText().toString());
    }

    @Test
    public void keyPressWritesDownThenUpPayload() {
        KeysDatabase db = new KeysDatabase(RuntimeEnvironment.getApplication());
        KeyInfo key = (KeyInfo) db.loadAll().get(0);
        key.setName("A1B2");
        key.setDescription("C3");
        key.setActive(true);
        db.saveKey(key);
        db.close();
        LeProxy.decodingEnabled = false;

        ControlActivity activity = open(DeviceModel.CC2541);
        activity.getSupportFragmentManager();
        ((android.widget.TabHost) activity.findViewById(R.id.main_tabhost)).setCurrentTab(1);
        idle(100);
        GridView grid = tab(activity, 1).getView().findViewById(R.id.GridKeyboard);
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        View keyView = grid.getChildAt(0).findViewById(R.id.text);
        touch(keyView, MotionEvent.ACTION_DOWN);
        idle(50);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, module.written());
        touch(keyView, MotionEvent.ACTION_UP);
        idle(50);
        assertArrayEquals(new byte[]{(byte) 0xC3}, module.written());
    }

    @Test
    public void renamedKeyAndSliderRangeSurviveRebuild() {
        ControlActivity activity = open(DeviceModel.CC2541);
        ((android.widget.TabHost) activity.findViewById(R.id.main_tabhost)).setCurrentTab(1);
        idle(100);
        TransferFragment transfer = (TransferFragment) tab(activity, 1);
        KeysDatabase.renameKey(activity, 2, "Lamp");
        Intent range = new Intent().putExtra("com.telvitor.ble_datatrans.ui.SeekBarSetActivity.EXTRA_BUNDLE",
                bundle(1, "10", "F0"));
        transfer.onActivityResult(1, Activity.RESULT_OK, range);

        ControlActivity again = open(DeviceModel.CC2541);
        ((android.widget.TabHost) again.findViewById(R.id.main_tabhost)).setCurrentTab(1);
        idle(100);
        View view = tab(again, 1).getView();
        ListView sliders = view.findViewById(R.id.ListViewSeekbars);
        Settings slider = (Settings) sliders.getAdapter().getItem(1);
        assertEquals("10", slider.getMinText());
        assertEquals("F0", slider.getMaxText());
        GridView grid = view.findViewById(R.id.GridKeyboard);
        assertEquals("Lamp", ((KeyInfo) grid.getAdapter().getItem(2)).getLabel());
    }

    private static android.os.Bundle bundle(int index, String min, String max) {
        android.os.Bundle b = new android.os.Bundle();
        b.putInt("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_INDEX", index);
        b.putString("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MIN", min);
        b.putString("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MAX", max);
        return b;
    }

    @Test
    public void seekBarSetRefusesEmptyAndReversedRange() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeekBarSetActivity.class)
                .putExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_INDEX", 0)
                .putExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MIN", "20")
                .putExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MAX", "10");
        ActivityController<SeekBarSetActivity> controller = Robolectric.buildActivity(SeekBarSetActivity.class, intent).setup();
        SeekBarSetActivity activity = controller.get();
        // The keyboard's done key submits; reversed values stay on the screen with their message.
        ((EditText) activity.findViewById(R.id.et_max)).setText("10");
        submit(activity);
        assertEquals(activity.getString(R.string.toast_seekbar_error), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_max)).setText("");
        submit(activity);
        assertEquals(activity.getString(R.string.toast_seekbar_max_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_max)).setText("30");
        submit(activity);
        assertTrue(activity.isFinishing());
        android.os.Bundle result = shadowOf(activity).getResultIntent()
                .getBundleExtra("com.telvitor.ble_datatrans.ui.SeekBarSetActivity.EXTRA_BUNDLE");
        assertEquals("30", result.getString("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MAX"));
    }

    private static void submit(Activity activity) {
        android.inputmethodservice.KeyboardView keyboard = activity.findViewById(R.id.keyboard_view);
        keyboard.getOnKeyboardActionListener().onKey(17, new int[]{17});
    }

    @Test
    public void atTerminalWritesCommandAndShowsAnswer() {
        ControlActivity activity = open(DeviceModel.CC2340_R5_MS);
        ((android.widget.TabHost) activity.findViewById(R.id.main_tabhost)).setCurrentTab(2);
        idle(100);
        // CC2340_R5_MS shows the tags 0, 1, 3, 5: the AT terminal is the fourth action tab.
        activity.getSupportActionBar().setSelectedNavigationItem(3);
        idle(100);
        Fragment reg = activity.getSupportFragmentManager().findFragmentByTag("AT");
        ATFragment at = (ATFragment) reg.getChildFragmentManager().findFragmentByTag("ATFragment");
        View view = at.getView();

        view.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.at_cmd_empty), ShadowToast.getTextOfLatestToast());
        assertNull(module.written());

        ((EditText) view.findViewById(R.id.edit_text)).setText("AT+VER=?");
        view.findViewById(R.id.button).performClick();
        idle(50);
        assertArrayEquals("AT+VER=?\r\n".getBytes(), module.written());

        module.notify(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids[5], "AT+OK\r\nV1.2\r\n".getBytes());
        androidx.recyclerview.widget.RecyclerView log = view.findViewById(R.id.log_view);
        assertEquals(2, log.getAdapter().getItemCount());
    }
}
