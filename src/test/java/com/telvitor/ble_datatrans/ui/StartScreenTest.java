/*
 * Robolectric tests of the app's start: the scan screen's menu and subtitle, a rendered
 * screenshot, the consent dialog, menu navigation, scanning and tapping a module through to its
 * control screen, the Bluetooth-off and bonding paths, and the update and firmware checks. setUp
 * clears two process-wide singletons, fakes BLE support, the permissions and an enabled adapter,
 * and routes bindService to a live BleService binder. scanScreen and scanAndTap build on that.
 * scanScreen agrees to the policy and reports the scan screen as the top task. scanAndTap then
 * feeds scan results to that screen, taps a row and answers the connection. The update and
 * firmware tests poll a local update server and fail when none answers within about five seconds.
 */
package com.telvitor.ble_datatrans.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.bluetooth2.LeProxy;
import app.gatt.GattUuids;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import app.phy.PrivacyDialog;
import app.update.UpdateChecker;
import ble.oad.OadType;
import ble.DeviceModel;
import ble2.BleUuids;
import com.android.jlightblue.ui.DeviceControlActivity;
import com.android.jlightblue.ui.LeDeviceScanActivity;
import com.telvitor.base_lib.ui.TxtActivity;
import com.telvitor.base_lib.widgets.TipTextView;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.general.GeneralActivity;
import com.telvitor.slaver.ui.SlaverActivity;
import com.telvitor.ttc_beacon.ui.BeaconScanActivity;
import dialog.CheckDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.shadows.ShadowDialog;
import java.util.Collections;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import com.ixreno.ble.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The start: App and the launcher screen, as build/start.sh shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Screens of earlier tests must not hear this test's broadcasts, nor hold its LeProxy.
        for (Field f : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"), LeProxy.class.getDeclaredField("instance")}) {
            // The fields are found by their private names, so renaming either one makes every test
            // here fail in setUp with NoSuchFieldException.
            f.setAccessible(true);
            f.set(null, null);
        }
        // Every test starts from a phone with BLE, an enabled adapter and the location and
        // scan/connect permissions granted; a test that needs otherwise changes this after setUp,
        // as the Bluetooth-off test does.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The host hands bindService the running BLE service's binder, as the system would.
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(new Intent()));
    }

    /**
     * Records consent under the key is_user_agree in the default preferences; apply() updates the
     * in-memory preferences at once, so a screen built right after sees it. The consent test skips
     * this call so that the privacy dialog appears.
     */
    static void agree(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_user_agree", true).apply();
    }

    @Test
    public void startShowsTheScanScreenWithItsMenu() throws Exception {
        agree(app);
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        DeviceScanActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
        // Menu.size counts every item the menu holds, visible or not, so seven entries are
        // expected in all.
        assertEquals(7, items.size());
        assertEquals("1.0", activity.getSupportActionBar().getSubtitle().toString());

        // setup() has laid out the decor view, so its size is non-zero; Bitmap.createBitmap throws
        // on a zero width or height. The NATIVE graphics mode on the class makes draw produce real
        // pixels.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target directory must already exist,
        // or FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Printing is off unless the JVM runs with -Dstart.print=true, which Boolean.getBoolean
        // reads from the system properties.
        if (Boolean.getBoolean("start.print")) {
            System.out.println("Screen: " + activity.getTitle() + " (" + activity.getSupportActionBar().getSubtitle() + ")");
            System.out.println("Menu: " + String.join(", ", items));
            System.out.println("Saved " + png.getAbsolutePath());
        }
    }

    /** The scan screen made the top of its task, as BaseActivity.isActivityOnTop reads it. */
    private DeviceScanActivity scanScreen() {
        agree(app);
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // setTasks replaces the whole task list with this one entry, so the scan screen is
        // reported on top; each call replaces the list again.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(activity, DeviceScanActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        return activity;
    }

    /** An advertising record: flags, the complete name, and a 16-bit service UUID list. */
    private static byte[] record(String name, int shortUuid) {
        // getBytes uses the platform default charset, so n.length counts encoded bytes, not
        // characters.
        byte[] n = name.getBytes();
        // Sizes: 3 for the flags structure, 2 for the name's length and type bytes plus the name,
        // 4 for the UUID list; for "Module" that is 3 + 2 + 6 + 4 = 15.
        byte[] r = new byte[3 + 2 + n.length + 4];
        r[0] = 2; r[1] = 1; r[2] = 6;
        // A length byte counts the type byte and the data, hence n.length + 1, which is 7 for
        // "Module"; the byte cast holds this only for names up to 254 bytes.
        r[3] = (byte) (n.length + 1); r[4] = 9;
        System.arraycopy(n, 0, r, 5, n.length);
        int i = 5 + n.length;
        // The UUID goes low byte first: 0x1000 becomes 00 10 at r[i + 2] and r[i + 3].
        r[i] = 3; r[i + 1] = 3; r[i + 2] = (byte) shortUuid; r[i + 3] = (byte) (shortUuid >> 8);
        return r;
    }

    /**
     * Builds a fresh scan screen, reports two devices and taps the second, then answers the
     * connection as a module whose device-information model number is modelNumber; it returns the
     * screen the program started after checking that it carries the tapped address.
     */
    private Intent scanAndTap(String address, String name, int shortUuid, String modelNumber) throws Exception {
        DeviceScanActivity activity = scanScreen();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The first result, named Other at a fixed address, makes the list hold two rows, so the
        // tapped device sits at row 1 in arrival order.
        DeviceScanActivity.getScanCallback(activity).onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -70, record("Other", 0x1000));
        DeviceScanActivity.getScanCallback(activity).onLeScan(adapter.getRemoteDevice(address), -50, record(name, shortUuid));
        ModuleStandIn.idle(10);
        ListView list = activity.findViewById(R.id.ipc_listview);
        // Rows keep arrival order and show the RSSI as a plain integer, -50 here.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(address, ((TextView) row.findViewById(R.id.device_address)).getText().toString());
        assertEquals("-50", ((TextView) row.findViewById(R.id.device_rssi)).getText().toString());

        list.performItemClick(row, 1, 1);
        BluetoothGattService info = ModuleStandIn.service(GattUuids.infoServiceUuid, GattUuids.MODEL_NUMBER);
        info.getCharacteristic(GattUuids.MODEL_NUMBER).setValue(modelNumber);
        BluetoothGattService vendor = ModuleStandIn.service(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids);
        vendor.getCharacteristic(BleUuids.primaryCharUuids[3]).setValue(new byte[]{0x18, 0x00}); // the register reply: interval 24
        new ModuleStandIn(address).attach(address, vendor, info);
        ModuleStandIn.idle(2000);
        // getNextStartedActivity takes the oldest started intent not yet consumed; its address
        // extra ties it to the tapped row.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(address, next.getStringExtra("LeProxy.EXTRA_DEVICE_ADDRESS"));
        return next;
    }

    @Test
    public void tappedModuleConnectsAndOpensItsScreen() throws Exception {
        // The model number decides the screen: "TC,R2#6,4,20,S" opens ControlActivity with the
        // CC2640_R2 model extra, and "GEN" opens GeneralActivity.
        Intent control = scanAndTap("00:11:22:33:44:55", "Module", 0x1000, "TC,R2#6,4,20,S");
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(DeviceModel.CC2640_R2, control.getSerializableExtra("LeProxy.EXTRA_MODEL_NUMBER"));
        // The first link is closed through the shared LeProxy before the second scan and tap on a
        // new scan screen.
        LeProxy.getInstance(app).disconnect();
        Intent general = scanAndTap("00:11:22:33:44:66", "General", 0x2000, "GEN");
        assertEquals(GeneralActivity.class.getName(), general.getComponent().getClassName());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        DeviceScanActivity activity = scanScreen();
        // The three arrays run in step by index and must keep equal lengths. The ipc and general
        // items both open LeDeviceScanActivity and differ only in the static controlActivityClass
        // they set, which targets checks; null skips that check.
        int[] items = {R.id.action_beacon, R.id.action_ipc, R.id.action_general, R.id.action_salver, R.id.action_preferences, R.id.action_log};
        Class<?>[] screens = {BeaconScanActivity.class, LeDeviceScanActivity.class, LeDeviceScanActivity.class, SlaverActivity.class,
                PreferencesActivity.class, TxtActivity.class};
        Class<?>[] targets = {null, LargeMtuActivity.class, DeviceControlActivity.class, null, null, null};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // controlActivityClass is static, so it is read right after each click, before the
            // next item can overwrite it.
            if (targets[i] != null) assertEquals(targets[i], LeDeviceScanActivity.controlActivityClass);
        }
    }

    @Test
    public void consentShowsUntilAgreedAndOpensThePolicy() {
        // agree is not called here, so consent is still missing and the privacy dialog shows when
        // the screen starts.
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        Dialog dialog = null;
        // The last PrivacyDialog among all dialogs shown is taken; if none was shown, dialog stays
        // null and the next line throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof PrivacyDialog) dialog = d;
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_privacy_dialog_privacy_policy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        // The policy link passes the flag value 2 through EXTRA_FRAGMENT_FLAG; 0 is only the
        // default read back when the extra is absent.
        assertEquals(2, policy.getIntExtra(PrivacyPolicyActivity.EXTRA_FRAGMENT_FLAG, 0));
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertEquals(app.getString(R.string.privacy_policy), page.getSupportActionBar().getTitle().toString());

        dialog.findViewById(R.id.btn_privacy_dialog_agree).performClick();
        assertTrue(dialog.isShowing()); // not ticked yet
        ((CheckBox) dialog.findViewById(R.id.privacy_dialog_cb_agree_left)).setChecked(true);
        // With the box ticked the same button closes the dialog, and showIfNeeded then returns
        // false, so the dialog does not come back.
        dialog.findViewById(R.id.btn_privacy_dialog_agree).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(PrivacyDialog.showIfNeeded(activity, null));
    }

    @Test
    public void newerAppOnTheUpdateServerIsOffered() throws Exception {
        DeviceScanActivity activity = scanScreen();
        Dialog offer = null;
        // The check starts with the scan screen and nothing here triggers it, so the loop polls up
        // to 100 times with 50 ms sleeps, about five seconds, and runs ModuleStandIn.idle(10) each
        // round.
        for (int i = 0; i < 100 && offer == null; i++) {
            Thread.sleep(50);
            ModuleStandIn.idle(10);
            if (ShadowDialog.getLatestDialog() instanceof CheckDialog) offer = ShadowDialog.getLatestDialog();
        }
        assertNotNull("the update server stand-in answers on 127.0.0.1:8765 (build/update-server.sh)", offer);
        assertTrue(offer.isShowing());
        // Besides the offer dialog, a found update leaves app_updatable true in the default
        // preferences and root_id is a TipTextView.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_updatable", false));
        assertTrue(activity.findViewById(R.id.root_id) instanceof TipTextView);
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndRefusalCloses() {
        // Bluetooth is turned off before the screen is built, undoing setUp for this test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceScanActivity activity = scanScreen();
        // With the adapter off, startScanWithPermission starts the enable request instead of a
        // scan; refusing it with RESULT_CANCELED finishes the screen.
        activity.startScanWithPermission();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBondingOnATapBondsFirstThenConnects() {
        DeviceScanActivity activity = scanScreen();
        // The create_bond preference is set after the screen is built; it is expected to take
        // effect at the tap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("create_bond", true).apply();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        DeviceScanActivity.getScanCallback(activity).onLeScan(device, -60, record("Bonded", 0x1000));
        ModuleStandIn.idle(10);
        ListView list = activity.findViewById(R.id.ipc_listview);
        // There is only one row, so position 0 is tapped and a null view is enough; until the bond
        // completes, no GATT connection is opened.
        list.performItemClick(null, 0, 0);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

        // The bond state is changed on the device before the broadcast, which carries only the
        // device; after it exactly one GATT connection exists.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ModuleStandIn.idle(10);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void pairingRequestBeforeAnyTapLeavesTheScanScreenOpen() {
        DeviceScanActivity activity = scanScreen();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        // A pairing request that arrives before any row was tapped must not close the scan screen.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ModuleStandIn.idle(10);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firmwareCheckStoresTheServersNewestImage() throws Exception {
        String model = "TC,R2#6,4,20,S";
        // The stored record is polled from the database up to 100 times with 50 ms sleeps, about
        // five seconds, until one for this model appears.
        UpdateChecker.checkFirmware(app, model);
        FwRevisionInfo info = null;
        for (int i = 0; i < 100 && info == null; i++) {
            Thread.sleep(50);
            info = FirmwareVersionDb.load(app, model);
        }
        assertNotNull("the update server stand-in answers on 127.0.0.1:8765 (build/update-server.sh)", info);
        // The server's newest image for this model is V1.50 for cc2640_r2_oad and needs a reboot,
        // and its file at savedPath must be 4096 bytes long.
        assertEquals("V1.50", info.versionName);
        assertEquals(OadType.cc2640_r2_oad, info.oadType);
        assertTrue(info.needRebootToOad);
        assertEquals(4096, new File(info.savedPath).length());
    }
}
