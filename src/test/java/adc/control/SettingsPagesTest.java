/*
 * Drives the control screen's settings pages under Robolectric against a shadowed GATT connection
 * whose register service is a Module, so each page's first sync reads values the test stored in
 * module.registers. Before each test, connect() opens that connection. Then openPage() builds the
 * activity for a device model and action tab and idles the main looper while the reads finish.
 * Assertions compare row views with the stored bytes, and writes are checked as the exact code and
 * payload bytes the Module recorded in written, or as AT text in at.
 */
package adc.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import com.ixreno.ble.BleService;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;
import com.telvitor.ble_datatrans.ui.FirmwareUpdateDialog;
import com.telvitor.ble_datatrans.ui.LESetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.ble.util.PrefsUtils;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import ble.oad.OadType;
import dialog.CheckDialog;
import app.bluetooth2.LeProxy;
import ble.DeviceModel;
import ble2.BleUuids;

/** The control screen's settings pages against a module that answers its register reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * One Module per test instance, and its registers start empty, so any register a test leaves
     * unset reads as four zero bytes.
     */
    private final Module module = new Module();
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    /**
     * The shadowed connection the proxy opened in connect(); answerAt() delivers notifications
     * through it.
     */
    private BluetoothGatt gatt;

    @Before
    public void connect() throws Exception {
        // LeProxy keeps a static singleton, and clearing it by reflection makes getInstance build
        // a fresh proxy for this test's application and service.
        Field instance = LeProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LeProxy proxy = LeProxy.getInstance(context);
        proxy.bindService(Robolectric.setupService(BleService.class).onBind(new Intent()));
        proxy.connect(ADDRESS);
        // Each connect on the shadow device adds a BluetoothGatt to its list, so the last entry is
        // the one connect() just opened.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // The Module's service is added before the connection callback fires, so service discovery
        // on this connection can return it.
        shadowOf(gatt).addDiscoverableService(module.service());
        // Device information service 0x180A with the firmware (2A26) and software (2A28) revision
        // strings, both V3.5; the first sync test relies on this version having been read.
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{"2a26", "2a28"}) {
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            chr.setValue("V3.5");
            info.addCharacteristic(chr);
        }
        shadowOf(gatt).addDiscoverableService(info);
        // Reports a successful connection to the registered callback; the idle then runs the work
        // the callback queued on the main looper before the characteristics are resolved.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(1500);
        // as the start screen does once the services are discovered
        proxy.resolveCharacteristics();
        // Saves the connected address under device_address before any page is built.
        PrefsUtils.putPrefString(context, "device_address", ADDRESS);
    }

    @After
    public void close() {
        // the pages stop listening, so they do not answer the next test's module
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Advances the main looper's clock by millis and runs every task and delayed post that falls
     * due, so timed reads and toasts happen without real waiting; it does not run other threads.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the settings pages of the control screen on action tab {@code tab} and lets the sync run. */
    private ListView openPage(DeviceModel model, int tab) {
        // The model travels in the intent under LeProxy.EXTRA_MODEL_NUMBER, and setup() takes the
        // activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class);
        intent.putExtra("LeProxy.EXTRA_MODEL_NUMBER", model);
        controller = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        activity = controller.get();
        ((TabHost) activity.findViewById(R.id.main_tabhost)).setCurrentTab(2);
        idle(100);
        // Tab 0 skips the selection and keeps whichever page the activity shows first.
        if (tab != 0) {
            // Action bar tabs carry their page number as an Integer tag; the tab whose tag equals
            // tab is selected, and if none matches the current page stays.
            for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
                if ((Integer) activity.getSupportActionBar().getTabAt(i).getTag() == tab) {
                    activity.getSupportActionBar().getTabAt(i).select();
                }
            }
            idle(100);
        }
        // Lets the page's register sync, which is driven by looper time, finish before any row is
        // read.
        idle(4000);
        // The fragment tag is taken from action_tab_tags at index tab, so page numbers and that
        // array must stay in step; the page's root view is its ListView.
        String tag = activity.getResources().getStringArray(R.array.action_tab_tags)[tab];
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (ListView) page.getView();
    }

    /**
     * Builds a fresh row from the adapter's current data, with no view to recycle and a throwaway
     * parent; a row fetched before a change keeps its old contents, which is why tests fetch rows
     * again after idling.
     */
    private static View row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, new FrameLayout(list.getContext()));
        return view;
    }

    /**
     * Works for both TextView and EditText rows, since EditText extends TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Multi-byte numbers are stored little-endian: for example the password 123456 is 0x01E240,
     * stored as 40 E2 01, and the advertising interval A0 00 is 0x00A0 = 160.
     */
    private void fillCc2541() {
        module.registers.put(13, new byte[]{8});                       // baud rate code 8: 115200
        module.registers.put(36, new byte[]{2});                       // TX power: 0 dBm
        module.registers.put(37, new byte[]{1});                       // RX gain: high
        module.registers.put(40, new byte[]{0});                       // transfer speed
        module.registers.put(14, "TTC-Module\0\0".getBytes());         // name
        module.registers.put(15, new byte[]{0x40, (byte) 0xE2, 0x01}); // password 123456
        module.registers.put(38, new byte[]{(byte) 0xA0, 0x00});       // advertising interval 160
        module.registers.put(39, new byte[]{0x50, 0x00});              // connection interval 80
        module.registers.put(66, new byte[]{0x02, 0x00});              // slave latency 2
        module.registers.put(67, new byte[]{(byte) 0xC8, 0x00});       // connection timeout 200
        module.registers.put(69, new byte[]{5});                       // parameter update delay 5 s
        module.registers.put(71, "ABC".getBytes());                    // manufacturer data
    }

    @Test
    public void syncFillsEveryParameterOfCc2541() {
        fillCc2541();
        ListView list = openPage(DeviceModel.CC2541, 0);
        // Twelve rows: spinners in rows 0 to 2, a row 3 the checks skip, and text rows 4 to 11 in
        // the order of registers 14, 15, 38, 39, 66, 67, 69 and 71.
        assertEquals(12, list.getAdapter().getCount());
        // firmware V3.5 (read at the start) maps the baud code through ChipCodeMapper
        assertEquals("115200", ((Spinner) row(list, 0).findViewById(R.id.sp_parameter_settings)).getSelectedItem());
        // TX power code 2 and RX gain code 1 are compared as spinner positions, so the codes index
        // the spinner entries directly.
        assertEquals(2, ((Spinner) row(list, 1).findViewById(R.id.sp_parameter_settings)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) row(list, 2).findViewById(R.id.sp_parameter_settings)).getSelectedItemPosition());
        // The name's trailing zero bytes do not appear in the shown text.
        String[] expected = {"TTC-Module", "123456", "160", "80", "2", "200", "5", "ABC"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(list, i + 4), R.id.et_interface_set));
        }
    }

    @Test
    public void changedValueIsWrittenAndOutOfRangeIsRefused() {
        fillCc2541();
        ListView list = openPage(DeviceModel.CC2541, 0);
        // Row 6 is the advertising interval, synced as 160.
        View advRow = row(list, 6);
        // Drops the sync's bytes so only this send is compared.
        module.written.reset();
        ((EditText) advRow.findViewById(R.id.et_interface_set)).setText("200");
        advRow.findViewById(R.id.tv_interface_send).performClick();
        idle(500);
        // Code 38, the two payload bytes carrying 200 (0xC8), then code 38 written once more after
        // the payload.
        assertArrayEquals(new byte[]{38, 0x00, (byte) 0xC8, 38}, module.written.toByteArray());

        module.written.reset();
        ((EditText) advRow.findViewById(R.id.et_interface_set)).setText("10");
        advRow.findViewById(R.id.tv_interface_send).performClick();
        idle(500);
        // 10 is refused before anything is sent, not even a register code, and the refusal shows
        // as the latest toast.
        assertEquals(0, module.written.size());
        assertEquals(activity.getString(R.string.Gap_Adv_Interval_Fail_Tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncFillsEveryParameterOfCc2640R2() {
        // On this model the baud rate is a four-byte little-endian number in register 115,
        // 0x0001C200 = 115200, instead of a code in register 13.
        module.registers.put(115, new byte[]{0x00, (byte) 0xC2, 0x01, 0x00}); // 115200
        module.registers.put(36, new byte[]{7});
        module.registers.put(37, new byte[]{0});
        module.registers.put(40, new byte[]{1});
        module.registers.put(14, "R2-Module".getBytes());
        module.registers.put(38, new byte[]{(byte) 0xA0, 0x00});
        // Connection interval 0x18 = 24, latency 0 and timeout 0x0190 = 400.
        module.registers.put(39, new byte[]{0x18, 0x00});
        module.registers.put(66, new byte[]{0x00, 0x00});
        module.registers.put(67, new byte[]{(byte) 0x90, 0x01});
        module.registers.put(69, new byte[]{3});
        module.registers.put(71, new byte[]{0x01, 0x02});
        ListView list = openPage(DeviceModel.CC2640_R2, 0);
        // Eleven rows, and this model's rows use R.id.spinner and R.id.input rather than the other
        // model's ids.
        assertEquals(11, list.getAdapter().getCount());
        // The spinner's entries come from cc2640_r2_baudrate, so the selected position is mapped
        // back through that array.
        String[] bauds = activity.getResources().getStringArray(R.array.cc2640_r2_baudrate);
        Spinner baud = row(list, 0).findViewById(R.id.spinner);
        assertEquals("115200", bauds[baud.getSelectedItemPosition()]);
        assertEquals(7, ((Spinner) row(list, 1).findViewById(R.id.spinner)).getSelectedItemPosition());
        // Register 71's raw bytes 01 02 are shown as the hex text 0102, while register 14 is shown
        // as characters.
        String[] expected = {"R2-Module", "160", "24", "0", "400", "3", "0102"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(list, i + 4), R.id.input));
        }

        // the sync button reads every row again
        module.registers.put(14, "Renamed".getBytes());
        // Nothing is reset before this, so the new name can only show if the page reads register
        // 14 again.
        activity.findViewById(R.id.action_button).performClick();
        idle(2000);
        assertEquals("Renamed", text(row(list, 4), R.id.input));
    }

    @Test
    public void informationPageReadsVersionAndAddressAndWritesSetup() {
        // Values for the information page's reads; only the version, taken from the device
        // information service, and the address are checked.
        module.registers.put(65, new byte[]{80});
        module.registers.put(17, new byte[]{1});
        module.registers.put(43, new byte[]{1, 2, 3, 4, 5, (byte) 0xEA, 0x07});
        module.registers.put(64, new byte[]{1, 2, 3, 4});
        ListView list = openPage(DeviceModel.CC2541, 1);
        assertEquals("V3.5", text(row(list, 0), R.id.info_value));
        // Row 2 shows the address connect() used.
        assertEquals(ADDRESS, text(row(list, 2), R.id.info_value));

        // seven quick taps on the setup row unlock it, and the 8-digit code is written
        View setupAction = row(list, 4).findViewById(R.id.info_action);
        // The seven clicks run with no looper time between them.
        for (int i = 0; i < 7; i++) {
            setupAction.performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("01020304");
        // Resetting after the dialogs open and before OK limits the capture to the setup write.
        module.written.reset();
        input.findViewById(R.id.btn_ok).performClick();
        idle(500);
        // The eight digits become the four bytes 1 2 3 4 under code 64, followed by code 64 again.
        assertArrayEquals(new byte[]{64, 1, 2, 3, 4, 64}, module.written.toByteArray());

        // a long press on the firmware row opens the LE setup, which configures the connected module
        row(list, 0).findViewById(R.id.info_value).performLongClick();
        // Robolectric records the started intent instead of launching it, so the test builds
        // LESetupActivity from that intent itself.
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(LESetupActivity.class.getName(), setup.getComponent().getClassName());
        LESetupActivity le = Robolectric.buildActivity(LESetupActivity.class, setup).setup().get();
        le.findViewById(R.id.en_setting).performClick();
        // The LE setup works on the connection opened in connect(), and configuring it reports
        // success.
        assertEquals(le.getString(R.string.config_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareRowOffersAStoredNewerImageAndOpensTheUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The prefs hold the module's model string and revision 35; the entry saved below carries
        // the same string as checksum, the higher version code 99 and an image file, giving the
        // firmware row a newer image to offer.
        PrefsUtils.putPrefString(app, "model_number_string", "TC,41#6,1,20,S");
        PrefsUtils.putPrefInt(app, "firmware_revision_int", 35);
        FwRevisionInfo newer = FwRevisionInfo.parse("{\"status\":0,\"data\":{\"version_code\":99,"
                + "\"version_name\":\"V9.9\",\"download_url\":\"-\",\"content\":\"new\"}}");
        newer.checksum = "TC,41#6,1,20,S";
        newer.oadType = OadType.cc2541_large_img_oad;
        // The entry's savedPath points at a real 64-byte file in the app's files directory.
        java.io.File image = new java.io.File(app.getFilesDir(), "fw.bin");
        java.nio.file.Files.write(image.toPath(), new byte[64]);
        newer.savedPath = image.getAbsolutePath();
        // The entry is saved and the database closed before the activity opens.
        FirmwareVersionDb db = new FirmwareVersionDb(app);
        db.save(newer);
        db.close();
        module.registers.put(65, new byte[]{80});
        module.registers.put(17, new byte[]{1});
        module.registers.put(43, new byte[]{1, 2, 3, 4, 5, (byte) 0xEA, 0x07});
        module.registers.put(64, new byte[]{1, 2, 3, 4});
        ListView list = openPage(DeviceModel.CC2541, 1);

        row(list, 0).findViewById(R.id.info_value).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(CheckDialog.class, offer.getClass());
        // This dialog's OK button is found through ble.IdRes rather than R.
        offer.findViewById(ble.IdRes.btn_ok).performClick(); // "update"
        assertEquals(FirmwareUpdateDialog.class, ShadowDialog.getLatestDialog().getClass());
    }

    @Test
    public void pwmPageReadsChannelsAndWritesDuty() {
        // Register 30 bit 0 turns channel 0 on, each frequency E8 03 00 is little-endian 0x0003E8
        // = 1000 Hz, and the duties are 40 to 43 for channels 0 to 3.
        module.registers.put(30, new byte[]{0x01, 0, 0});                 // state: channel 0 on
        for (int i = 0; i < 4; i++) {
            module.registers.put(52 + i, new byte[]{(byte) 0xE8, 0x03, 0}); // 1000 Hz
            module.registers.put(74 + i, new byte[]{(byte) (40 + i), 0, 0});   // duty
        }
        ListView list = openPage(DeviceModel.CC2640, 2);
        View channel0 = row(list, 0);
        assertEquals("1000", text(channel0, R.id.et_pwm_freq));
        assertEquals("40", text(channel0, R.id.et_pwm_duty));
        // Row 3 shows 43, that is 40 + 3, so channel i's duty comes from register 74 + i.
        assertEquals("43", text(row(list, 3), R.id.et_pwm_duty));

        module.written.reset();
        ((EditText) channel0.findViewById(R.id.et_pwm_duty)).setText("25");
        channel0.findViewById(R.id.btn_pwm_duty).performClick();
        idle(500);
        // Code 74 for channel 0's duty, the one-byte payload 0x19 = 25, then code 74 again.
        assertArrayEquals(new byte[]{74, 0x19, 74}, module.written.toByteArray());

        // Each refusal below is checked with no idle, so validation happens inside the click: 150
        // and the text abc for duty, 10 for frequency.
        module.written.reset();
        ((EditText) channel0.findViewById(R.id.et_pwm_duty)).setText("150");
        channel0.findViewById(R.id.btn_pwm_duty).performClick();
        assertEquals(activity.getString(R.string.errorPwmDuty), ShadowToast.getTextOfLatestToast());
        ((EditText) channel0.findViewById(R.id.et_pwm_freq)).setText("10");
        channel0.findViewById(R.id.btn_pwm_freq).performClick();
        assertEquals(activity.getString(R.string.errorPwmFreq), ShadowToast.getTextOfLatestToast());
        ((EditText) channel0.findViewById(R.id.et_pwm_duty)).setText("abc");
        channel0.findViewById(R.id.btn_pwm_duty).performClick();
        assertEquals(activity.getString(R.string.errorPwmDuty), ShadowToast.getTextOfLatestToast());
        // Idling after all three refusals shows that none of them queued a write either.
        idle(500);
        assertEquals(0, module.written.size());
    }

    @Test
    public void gpioPageReadsDirectionAndInputAndWritesOutput() {
        // Each of the four GPIO rows reads direction 0x01 from register 48 + i and input 0x02 from
        // 44 + i.
        for (int i = 0; i < 4; i++) {
            module.registers.put(48 + i, new byte[]{0x01});   // direction: bit 0 out
            module.registers.put(44 + i, new byte[]{0x02});   // input: bit 1 high
        }
        ListView list = openPage(DeviceModel.CC2541, 3);
        View io0 = row(list, 0);
        assertEquals(true, ((CheckBox) io0.findViewById(R.id.checkbox_dir_0)).isChecked());
        assertEquals(false, ((CheckBox) io0.findViewById(R.id.checkbox_dir_1)).isChecked());
        assertEquals(true, ((CheckBox) io0.findViewById(R.id.checkbox_in_1)).isChecked());

        module.written.reset();
        io0.findViewById(R.id.checkbox_dir_1).performClick();
        idle(500);
        // Ticking direction pin 1 adds bit 1 to 0x01, so register 48 receives 0x03.
        assertArrayEquals(new byte[]{48, 0x03, 48}, module.written.toByteArray());

        module.written.reset();
        io0.findViewById(R.id.checkbox_out_1).performClick();
        idle(500);
        // Ticking output pin 1 writes 0x02 under code 44.
        assertArrayEquals(new byte[]{44, 0x02, 44}, module.written.toByteArray());
    }

    @Test
    public void gpioRowDirButtonReadsTheDirRegisterIntoTheDirBoxes() {
        for (int i = 0; i < 4; i++) {
            module.registers.put(48 + i, new byte[]{0x01});
            module.registers.put(44 + i, new byte[]{0x02});
        }
        ListView list = openPage(DeviceModel.CC2541, 3);
        // Changed after the sync, so only a new read can show it.
        module.registers.put(48, new byte[]{0x05});
        module.written.reset();
        row(list, 0).findViewById(R.id.button_0).performClick();
        idle(500);
        // Only code 48 is written, with no payload, selecting the register for the read.
        assertArrayEquals(new byte[]{48}, module.written.toByteArray());
        // A new row view shows 0x05: bits 0 and 2 set, bit 1 clear.
        View io0 = row(list, 0);
        assertEquals(true, ((CheckBox) io0.findViewById(R.id.checkbox_dir_0)).isChecked());
        assertEquals(false, ((CheckBox) io0.findViewById(R.id.checkbox_dir_1)).isChecked());
        assertEquals(true, ((CheckBox) io0.findViewById(R.id.checkbox_dir_2)).isChecked());
    }

    @Test
    public void r2GpioLevelToggleAllCellClearsTheDirectionPinsOnTheSecondTap() {
        // Direction 0x0000000F and level 0, as four-byte little-endian words in registers 121 and
        // 120.
        module.registers.put(121, new byte[]{0x0F, 0, 0, 0});
        module.registers.put(120, new byte[]{0, 0, 0, 0});
        ListView list = openPage(DeviceModel.CC2640_R2, 3);
        module.written.reset();
        // Row 1 is the level grid, and cell 31 is the one the test name calls toggle-all.
        GridView level = row(list, 1).findViewById(R.id.grid);
        level.getAdapter().getView(31, null, level).performClick();
        idle(500);
        // The first tap writes 03 00 00 80, the word 0x80000003 with bit 31 set, while the row
        // shows 0x00000003 without bit 31.
        assertArrayEquals(new byte[]{120, 0x03, 0, 0, (byte) 0x80, 120}, module.written.toByteArray());
        assertEquals("0x00000003", text(row(list, 1), R.id.value));

        module.written.reset();
        // Rows are rebuilt after each change, so the grid is fetched again.
        level = row(list, 1).findViewById(R.id.grid);
        level.getAdapter().getView(31, null, level).performClick();
        idle(500);
        // The second tap on the same cell writes an all-zero word.
        assertArrayEquals(new byte[]{120, 0, 0, 0, 0, 120}, module.written.toByteArray());
    }

    @Test
    public void r2GpioPageWritesTheLevelWordWithTheModulesLevelBitsAfterADirectionTap() {
        module.registers.put(121, new byte[]{0x0F, 0, 0, 0});   // direction: DIO-00 to DIO-03 out
        module.registers.put(120, new byte[]{0x05, 0, 0, 0});   // level: DIO-00 and DIO-02 high
        ListView list = openPage(DeviceModel.CC2640_R2, 3);
        GridView dir = row(list, 0).findViewById(R.id.grid);
        // Tapping direction cell 9 sets bit 9, giving 0x0F | 0x200 = 0x20F, while the level row
        // keeps the module's 0x05.
        dir.getAdapter().getView(9, null, dir).performClick();
        idle(500);
        assertEquals("0x0000020F", text(row(list, 0), R.id.value));
        assertEquals("0x00000005", text(row(list, 1), R.id.value));

        module.written.reset();
        GridView level = row(list, 1).findViewById(R.id.grid);
        level.getAdapter().getView(9, null, level).performClick();
        idle(500);
        // Level cell 9 writes the module's level bits with bit 9 added, 0x05 | 0x200 = 0x205, sent
        // little-endian as 05 02 00 00.
        assertArrayEquals(new byte[]{120, 0x05, 0x02, 0, 0, 120}, module.written.toByteArray());
    }

    @Test
    public void adcPageConfiguresChannelAndShowsVoltage() throws Exception {
        module.registers.put(29, new byte[]{0x01});           // conversion done
        module.registers.put(32, new byte[]{0x3F, 0x00});     // reading 63 of 127
        ListView list = openPage(DeviceModel.CC2541, 4);
        View adc0 = row(list, 0);
        ((EditText) adc0.findViewById(R.id.editValue)).setText("300");
        adc0.findViewById(R.id.button).performClick();
        // 300 is refused with the error_ADC0 message filled with 1 and 200.
        assertEquals(activity.getString(R.string.error_ADC0, 1, 200), ShadowToast.getTextOfLatestToast());

        module.written.reset();
        ((EditText) adc0.findViewById(R.id.editValue)).setText("100");
        adc0.findViewById(R.id.button).performClick();
        // idle only runs the main looper, so the real sleep gives the timer thread time to post
        // its request before the next idle.
        idle(100);
        Thread.sleep(400);      // the status request goes out from a timer thread
        idle(500);
        // the configuration, then the status request, then the reading
        assertArrayEquals(new byte[]{31, 0x00, 100, 31, 29, 32}, Arrays.copyOf(module.written.toByteArray(), 6));
        assertEquals("0.62", text(row(list, 0), R.id.textResult));
        Thread.sleep(300);      // the status request the configuration's own reply asked for
        idle(500);
    }

    @Test
    public void everyModelsPagesOpenWithTheirRows() {
        // Parallel arrays: models[m] opens on tabs[m] and must list rows[m] rows, and CC2640_R2
        // and CC2640 appear twice to cover more than one tab.
        DeviceModel[] models = {DeviceModel.CC2340_R5, DeviceModel.CC2651_R3, DeviceModel.CC2640_R2L, DeviceModel.CC2642_R2,
                DeviceModel.CC2640, DeviceModel.CC2541, DeviceModel.CC2640_R2, DeviceModel.CC2640_R2, DeviceModel.CC2640, DeviceModel.CC2340_R5_MS};
        int[] tabs = {0, 0, 0, 0, 0, 2, 2, 3, 4, 1};
        int[] rows = {9, 9, 9, 11, 12, 7, 8, 2, 2, 3};
        // Registers are empty here, so every read answers four zero bytes; building every row
        // checks that each row view can be made from those zeros.
        for (int m = 0; m < models.length; m++) {
            ListView list = openPage(models[m], tabs[m]);
            assertEquals(models[m] + " tab " + tabs[m], rows[m], list.getAdapter().getCount());
            for (int i = 0; i < rows[m]; i++) {
                row(list, i);
            }
            // Each page is destroyed before the next opens, and because close() clears controller,
            // the @After call that follows does nothing.
            close();
        }
    }

    /** The module's answer to an AT command, notified on 0x1006. */
    private void answerAt(String text) {
        // Sets the AT characteristic's value and calls the connection callback directly, then
        // idles so the page handles the notification.
        BluetoothGattCharacteristic chr = gatt.getService(BleUuids.primaryServiceUuid).getCharacteristic(BleUuids.primaryCharUuids[5]);
        chr.setValue(text);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chr);
        idle(100);
    }

    @Test
    public void atGpioPageOfCc2340R5MsReadsAndWritesItsMasks() {
        ListView list = openPage(DeviceModel.CC2340_R5_MS, 3);
        // Answers, in order, the three queries the page sent during its sync: mode, state and
        // pull.
        for (String mask : new String[]{"00000005", "00000001", "00000004"}) {
            answerAt("AT+OK\r\n" + mask + "\r\n");
        }
        assertEquals("AT+IO_MODE=?\r\nAT+IO_STATE=?\r\nAT+IO_PULL=?\r\n", module.at.toString());
        assertEquals("0x00000005", text(row(list, 0), R.id.gpioModeValue));
        assertEquals("0x00000004", text(row(list, 2), R.id.gpioModeValue));

        // Clears the AT log so only the write from the pin tap is compared.
        module.at.setLength(0);
        GridView pins = row(list, 0).findViewById(R.id.gridView);
        pins.getAdapter().getView(1, null, pins).performClick();
        idle(100);
        // Mode 0x05 with pin 1 tapped becomes 0x07, sent as eight hex digits.
        assertEquals("AT+IO_MODE=00000007\r\n", module.at.toString());
    }
}
