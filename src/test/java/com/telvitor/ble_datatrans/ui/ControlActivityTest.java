/*
 * Tests ControlActivity's data tab, key and slider tab, and AT terminal against ModuleStandIn,
 * which before each test connects a fresh LeProxy and BleService to a shadowed module offering the
 * primary service. Helpers open the activity with the module's address and a model on a chosen
 * bottom tab, and look tab fragments up by their title tag. Others run screens started for a
 * result, submit them through their on-screen keyboard and dispatch touches. Each test then acts
 * through the UI and checks module.written(), counters, logs or saved settings.
 */
package com.telvitor.ble_datatrans.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.ble_datatrans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import app.ble.model.KeyInfo;
import app.ble.model.Settings;
import ble.DeviceModel;
import ble2.BleUuids;

/** Tab 0 (J3), tab 1 (J4) and tab 5 (J10) of the control screen against a shadowed module. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private final ModuleStandIn module = new ModuleStandIn("00:11:22:33:44:55");

    @Before
    public void connectModule() throws Exception {
        module.connect(ModuleStandIn.service(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids));
    }

    /**
     * The extras use the literal keys LeProxy.EXTRA_DEVICE_ADDRESS and LeProxy.EXTRA_MODEL_NUMBER.
     * After setup the bottom tab is switched, and 100 ms of main-looper time lets the new tab
     * settle.
     */
    private ControlActivity open(DeviceModel model, int bottomTab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("LeProxy.EXTRA_DEVICE_ADDRESS", module.address)
                .putExtra("LeProxy.EXTRA_MODEL_NUMBER", model);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        ((TabHost) activity.findViewById(R.id.main_tabhost)).setCurrentTab(bottomTab);
        ModuleStandIn.idle(100);
        return activity;
    }

    private static Fragment tab(ControlActivity activity, int index) {
        // Tab fragments are tagged with their title, so index picks a title from main_tab_titles;
        // the lookup returns null if that tab was never added.
        String[] titles = activity.getResources().getStringArray(R.array.main_tab_titles);
        return activity.getSupportFragmentManager().findFragmentByTag(titles[index]);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs a screen started for a result and hands its result to the fragment that asked for it. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next activity started for a result and fails unless it is of the expected
        // type. It then builds that screen from the same intent so its extras are present.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent submit(Activity screen) throws Exception {
        // getOnKeyboardActionListener is reached through reflection, and key code 17 is sent to
        // the listener it returns. The result intent comes back only when the screen finishes;
        // otherwise the method returns null, which is how the tests see input refused.
        Method keys = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        keys.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) keys.invoke(screen.findViewById(R.id.keyboard_view))).onKey(17, null);
        return screen.isFinishing() ? shadowOf(screen).getResultIntent() : null;
    }

    private static void touch(View v, int action) {
        // Dispatches a single-pointer event at (2, 2) with down time 0, then runs 50 ms of
        // main-looper time so handlers posted by the touch run.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, 2, 0));
        ModuleStandIn.idle(50);
    }

    @Test
    public void dataTabSendsHexCountsItAndLogsNotifications() throws Exception {
        ControlActivity activity = open(DeviceModel.CC2541, 0);
        View view = tab(activity, 0).getView();
        EditText input = view.findViewById(R.id.edit_data);
        // Spaces are dropped: "A1 B2" goes out as the two bytes A1 B2, and the sent counter counts
        // 2.
        input.setText("A1 B2");
        view.findViewById(R.id.btn_send).performClick();
        ModuleStandIn.idle(100);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, module.written());
        assertEquals("2", text(view, R.id.tx_count));

        module.notify(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids[1], new byte[]{0x01, 0x02, 0x03});
        ListView log = view.findViewById(R.id.log_list);
        // Up to 250 rounds of a 20 ms sleep plus 10 ms idle, about 5 s, waiting for the first log
        // entry. The received counter then counts the three bytes.
        for (int i = 0; i < 250 && log.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ModuleStandIn.idle(10);
        }
        assertTrue(log.getAdapter().getItem(0).toString().endsWith("01 02 03"));
        assertEquals("3", text(view, R.id.rx_count));

        // Text that is no hex is filtered out by the input watcher, and empty input sends nothing.
        input.setText("xyz");
        assertEquals("", input.getText().toString());
        view.findViewById(R.id.btn_send).performClick();
        assertEquals("2", text(view, R.id.tx_count));

        // The engine reads the RSSI every second; the header follows it.
        shadowOf(module.gatt).setRssi(-48);
        // A full second of main-looper time covers one RSSI read, whose answer Radio posts back,
        // before the header is checked.
        ModuleStandIn.idle(1000);
        assertEquals("-48", text(activity.getSupportActionBar().getCustomView(), R.id.ble_rssi_text));
    }

    @Test
    public void keySetInEditModeThenPressWritesDownAndReleaseUp() throws Exception {
        ControlActivity activity = open(DeviceModel.CC2541, 1);
        Fragment transfer = tab(activity, 1);
        // The action button asks, then turns the keys into edit mode; a touch opens KeySetActivity.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.action_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ModuleStandIn.idle(50);
        GridView grid = transfer.getView().findViewById(R.id.GridKeyboard);
        View key = grid.getChildAt(1).findViewById(R.id.text);
        touch(key, MotionEvent.ACTION_DOWN);
        KeySetActivity keySet = started(activity, KeySetActivity.class);
        ((EditText) keySet.findViewById(R.id.et_down)).setText("A1B2");
        ((EditText) keySet.findViewById(R.id.et_up)).setText("C3");
        // Delivered by hand to the transfer fragment with request code 0 and RESULT_OK.
        transfer.onActivityResult(0, Activity.RESULT_OK, submit(keySet));
        // A second click on the action button leaves edit mode, so the next touch sends the key's
        // codes instead of opening KeySetActivity.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.action_button).performClick();
        ModuleStandIn.idle(50);
        key = grid.getChildAt(1).findViewById(R.id.text);
        touch(key, MotionEvent.ACTION_DOWN);
        // "data_head" is on by default: the payload goes with its 01 head.
        assertArrayEquals(new byte[]{0x01, (byte) 0xA1, (byte) 0xB2}, module.written());
        // Release sends the up code C3 with the same 01 head.
        touch(key, MotionEvent.ACTION_UP);
        assertArrayEquals(new byte[]{0x01, (byte) 0xC3}, module.written());
    }

    @Test
    public void renamedKeyAndSliderRangeSurviveRebuild() throws Exception {
        ControlActivity activity = open(DeviceModel.CC2541, 1);
        Fragment transfer = tab(activity, 1);
        View view = transfer.getView();
        GridView grid = view.findViewById(R.id.GridKeyboard);
        // A long click on the third key opens an InputDialog for its label. The spaces around "
        // Lamp " are gone after the rebuild, so the label is stored trimmed.
        grid.getChildAt(2).findViewById(R.id.text).performLongClick();
        dialog.InputDialog rename = (dialog.InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_input)).setText(" Lamp ");
        rename.findViewById(R.id.btn_ok).performClick();

        ListView sliders = view.findViewById(R.id.ListViewSeekbars);
        sliders.getChildAt(1).findViewById(R.id.range).performLongClick();
        SeekBarSetActivity range = started(activity, SeekBarSetActivity.class);
        ((EditText) range.findViewById(R.id.et_min)).setText("F0");
        ((EditText) range.findViewById(R.id.et_max)).setText("10");
        // F0 is 240 and 10 is 16, so a min above the max is refused with toast_seekbar_error and
        // no result. An empty min is refused with its own toast, and 01 to 10 is accepted and
        // handed over with request code 1.
        assertEquals(null, submit(range));
        assertEquals(range.getString(R.string.toast_seekbar_error), ShadowToast.getTextOfLatestToast());
        ((EditText) range.findViewById(R.id.et_min)).setText("");
        assertEquals(null, submit(range));
        assertEquals(range.getString(R.string.toast_seekbar_min_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) range.findViewById(R.id.et_min)).setText("01");
        transfer.onActivityResult(1, Activity.RESULT_OK, submit(range));

        // A second ControlActivity reads the settings back, which shows the rename and the range
        // were saved and not only displayed.
        view = tab(open(DeviceModel.CC2541, 1), 1).getView();
        Settings slider = (Settings) ((ListView) view.findViewById(R.id.ListViewSeekbars)).getAdapter().getItem(1);
        assertEquals("01", slider.getMinText());
        assertEquals("10", slider.getMaxText());
        assertEquals("Lamp", ((KeyInfo) ((GridView) view.findViewById(R.id.GridKeyboard)).getAdapter().getItem(2)).getLabel());
        // Releasing the slider writes its index and its value within the new range.
        SeekBar bar = ((ListView) view.findViewById(R.id.ListViewSeekbars)).getChildAt(1).findViewById(R.id.seekbar);
        bar.setProgress(5);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ModuleStandIn.idle(50);
        // The frame is the slider index, then min plus progress: 0x01 + 5 = 6, so 01 06 is
        // written.
        assertArrayEquals(new byte[]{0x01, 0x06}, module.written());
    }

    @Test
    public void atTerminalWritesCommandAndShowsAnswer() {
        ControlActivity activity = open(DeviceModel.CC2340_R5_MS, 2);
        // CC2340_R5_MS shows the tags 0, 1, 3, 5: the AT terminal is the fourth action tab.
        activity.getSupportActionBar().setSelectedNavigationItem(3);
        ModuleStandIn.idle(100);
        // The AT tab is a container; the terminal is its child fragment tagged ATFragment.
        Fragment reg = activity.getSupportFragmentManager().findFragmentByTag("AT");
        View view = reg.getChildFragmentManager().findFragmentByTag("ATFragment").getView();
        // Snapshot of the last write, so the empty-command check can show that nothing new went
        // out.
        byte[] before = module.written();

        view.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.at_cmd_empty), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, module.written());

        ((EditText) view.findViewById(R.id.edit_text)).setText("AT+VER=?");
        view.findViewById(R.id.button).performClick();
        ModuleStandIn.idle(50);
        // The command is sent with CR LF appended.
        assertArrayEquals("AT+VER=?\r\n".getBytes(), module.written());
        module.notify(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids[5], "AT+OK\r\nV1.2\r\n".getBytes());
        RecyclerView log = view.findViewById(R.id.log_view);
        // After the send and the CR LF separated answer, the terminal's log holds two items, and
        // the screen stays open.
        assertEquals(2, log.getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
    }
}
