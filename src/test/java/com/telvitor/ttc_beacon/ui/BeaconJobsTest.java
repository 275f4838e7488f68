/*
 * Robolectric tests of the beacon jobs: the scan list, connecting and picking a console by model
 * number, the password dialog, the data tab, reading all registers and writing them through the
 * setter screens, the setters' input checks, and programming a firmware image over OAD.
 * answerConnection gives the program's GATT connection a vendor service of BeaconChar
 * characteristics, a device-information service and an OAD service. The BeaconChar instances share
 * this test's regs map and command field, so a register named on one characteristic is read or
 * stored through another; sent collects the data characteristic's writes. setUp clears
 * process-wide singletons and enum state, and every screen opened through start is destroyed after
 * the test.
 */
package com.telvitor.ttc_beacon.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.ixreno.ble.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.beacon.frame.BeaconFrame;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.beacon.ui.BeaconFwUpdateDialog;
import app.device.BeaconField;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import app.gatt.GattUuids;
import app.res.IdRes;
import app.ui.ParamAdapter;
import app.res.StringRes;
import app.util.ToastUtils;
import com.telvitor.ble_datatrans.R;
import app.util.HexUtil;
import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;
import ble.oad.OadType;

/**
 * The beacon jobs J17 to J20 under Robolectric: two beacons stand in through the Bluetooth shadows.
 * Each answers a read of the register characteristic with the register last named on the command
 * characteristic, stores data written for it (the password register keeps its own value) and
 * counts what arrives on the data characteristic.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {
    /**
     * In the scan test the iBeacon record is reported first and the Eddystone record second, so
     * they fill rows 0 and 1.
     */
    static final String IBEACON = "00:11:22:33:44:01", EDDYSTONE = "00:11:22:33:44:02";
    /**
     * Twelve hex digits, six bytes once converted; it seeds the password register in setUp.
     */
    static final String PASSWORD = "A1B2C3D4E5F6";

    Application app;
    BleService service;
    IBinder binder;
    /**
     * Register contents keyed by register type id; JUnit builds a new test object for each test,
     * so this map, sent and command start empty each time.
     */
    final Map<Integer, byte[]> regs = new HashMap<>();
    final List<byte[]> sent = new ArrayList<>();
    /**
     * Type id of the register last named on the command characteristic, slot 4; reads on slot 3
     * and writes on slot 2 act on this register.
     */
    int command;
    final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts a screen; each is destroyed after the test, so its receivers leave the process-wide broadcast manager. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the screen to resumed; keeping the controller lets tearDown destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        // After pause, stop and destroy, the looper runs whatever those steps queued before the
        // next test starts.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A characteristic of the beacon's vendor service (slot as in GattUuids.CHARACTERISTICS). */
    class BeaconChar extends BluetoothGattCharacteristic {
        final int slot;

        BeaconChar(int slot) {
            // All five slots share the same read, write and notify properties; the UUID comes from
            // GattUuids.CHARACTERISTICS by slot.
            super(GattUuids.CHARACTERISTICS[slot], PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
            this.slot = slot;
        }

        @Override
        public boolean setValue(byte[] value) {
            // A write on slot 4 names the register through its first byte. A write on slot 2
            // stores data under that register, except for the password register, and each write on
            // slot 0 is kept in sent. super.setValue still keeps the value on the characteristic
            // as usual.
            if (slot == 4) command = value[0];
            if (slot == 2 && command != BeaconField.password.typeId) regs.put(command, value);
            if (slot == 0) sent.add(value);
            return super.setValue(value);
        }

        @Override
        public byte[] getValue() {
            // Only slot 3 answers from regs, with the register that command names. A missing
            // register is created as zeros of the field's length and kept, so later reads return
            // the same array; a command matching no BeaconField gets one zero byte. After setUp, a
            // read with command set to ble_name returns the bytes of Beacon.
            if (slot != 3) return super.getValue();
            for (BeaconField f : BeaconField.values()) {
                if (f.typeId == command) return regs.computeIfAbsent(command, k -> new byte[f.length]);
            }
            return new byte[1];
        }
    }

    @Before
    public void setUp() throws Exception {
        // The private static fields are found by name, so a rename makes setUp fail with
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{BeaconLeManager.class, ble.BleScanner.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Process-wide singletons start afresh: the managers, the shared toast, and the broadcast
        // manager with any receiver that another test left registered.
        java.lang.reflect.Field toast = ToastUtils.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null);
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // BeaconField constants live for the whole process, so a value read in one test would
        // otherwise still be there in the next.
        for (BeaconField f : BeaconField.values()) f.value = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.setupService(BleService.class);
        // The binder is kept in a field, because connect hands it straight to
        // BeaconLeManager.onServiceConnected as well as routing it to bindService.
        binder = service.onBind(new Intent(app, BleService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), binder);
        // The password and name registers start filled; every other register reads as zeros until
        // written.
        regs.put((int) BeaconField.password.typeId, HexUtil.hexToBytes(PASSWORD));
        regs.put((int) BeaconField.ble_name.typeId, "Beacon".getBytes());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each a 20 ms real sleep that lets other threads run plus 50 ms of
        // main-looper time that runs delayed tasks: about four seconds of wall time and ten of
        // looper time. The last assert fails the test if done never turns true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The GATT connection of the address that the program asked for answers as a beacon of this model. */
    void answerConnection(String address, String model) throws InterruptedException {
        // The program must already have asked to connect to this address, or getGatt finds no
        // connection; the services below are what that connection's discovery returns.
        BluetoothGatt gatt = service.getGatt(address);
        BluetoothGattService vendor = new BluetoothGattService(GattUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < 5; i++) vendor.addCharacteristic(new BeaconChar(i));
        // 0000180a is the standard Device Information service, which carries the model number
        // characteristic.
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic modelNumber = new BluetoothGattCharacteristic(GattUuids.MODEL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        modelNumber.setValue(model);
        info.addCharacteristic(modelNumber);
        BluetoothGattService oad = new BluetoothGattService(GattUuids.OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Both OAD characteristics get a client configuration descriptor and have notification
        // allowed in the shadow, so the program can turn notifications on and notifyFromTarget
        // reaches it.
        for (UUID uuid : new UUID[]{GattUuids.IMAGE_IDENTIFY, GattUuids.IMAGE_BLOCK}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            oad.addCharacteristic(c);
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).addDiscoverableService(vendor);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).addDiscoverableService(oad);
        List<String> models = new ArrayList<>();
        // The receiver is registered before notifyConnection, so no model number broadcast after
        // the connection is missed, and removed once waitFor sees this model.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                models.add(new String(intent.getByteArrayExtra(".util.BeaconLeProxy.EXTRA_DATA")));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(".util.BeaconLeProxy.ACTION_MODEL_NUMBER"));
        shadowOf(gatt).notifyConnection(address);
        waitFor(() -> models.contains(model));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The model number saved in preferences must be a prefix of the one answered, the whole
        // string included.
        assertTrue(model.startsWith(BeaconPreferences.getModelNumberString(app)));
    }

    /** Connects without the scan screen, as a beacon of this model. */
    void connect(String model) throws InterruptedException {
        // onServiceConnected is called directly with the BleService binder, so no scan screen is
        // needed.
        BeaconLeManager manager = BeaconLeManager.getInstance(app);
        manager.onServiceConnected(binder);
        assertTrue(manager.connect(IBEACON, false));
        answerConnection(IBEACON, model);
        BeaconPreferences.setDeviceAddress(app, IBEACON);
    }

    static byte[] bytes(String hex) {
        return HexUtil.hexToBytes(hex);
    }

    @Test
    public void scanListsBothBeaconsAndARowConnectsToTheConsoleOfItsModel() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] iBeacon = bytes("020106 1AFF4C000215 E2C56DB5DFFB48D2B060D0F5A71096E0 04D2 162E C5");
        byte[] url = bytes("020106 0303AAFE 0E16AAFE10EB03 6578616D706C65 07");
        BeaconScanActivity activity = start(BeaconScanActivity.class, null);
        ListView list = activity.findViewById(IdRes.beaconList);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The scan starts with the screen; its callback is taken from the shadow scanner once one
        // has registered.
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // A malformed record (its manufacturer structure runs past the end) is no beacon and no crash.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:03"), ScanRecord.parseFromBytes(bytes("020106 1AFF4C00")), -50, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(IBEACON), ScanRecord.parseFromBytes(iBeacon), -62, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(EDDYSTONE), ScanRecord.parseFromBytes(url), -75, 0));
        // Three results give only two rows, because the malformed record adds none.
        waitFor(() -> list.getAdapter().getCount() == 2);
        String rows = "";
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows += ((TextView) row.findViewById(IdRes.beaconName)).getText() + "|" + ((TextView) row.findViewById(IdRes.beaconRssi)).getText() + "\n";
        }
        // The iBeacon row must show 1234, 5678 and -62, and the Eddystone row its URL and -75; the
        // rows are joined into one string, so their order is not checked here.
        assertTrue(rows, rows.contains("1234") && rows.contains("5678") && rows.contains("|-62"));
        assertTrue(rows, rows.contains("https://example.com") && rows.contains("|-75"));

        // A long press on row 1, the Eddystone, shows the raw record: the address and the
        // service-data structure in spaced hex.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        android.app.AlertDialog record = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) shadowOf(record).getView()).getText().toString();
        assertTrue(text, text.contains(EDDYSTONE) && text.contains("0E 16 AA FE 10 EB 03"));
        record.dismiss();

        // Indexes pair up: row 0 is answered as Beacon,R2 and must open BeaconConsoleActivity, row
        // 1 as Beacon1,R2 and must open BeaconOnlyActivity.
        String[] models = {"Beacon,R2", "Beacon1,R2"};
        Class<?>[] consoles = {BeaconConsoleActivity.class, BeaconOnlyActivity.class};
        for (int i = 0; i < 2; i++) {
            String address = ((BeaconFrame) list.getAdapter().getItem(i)).address;
            // The click goes to the row's distance view, which makes the program connect;
            // answerConnection then answers that address.
            list.getAdapter().getView(i, null, list).findViewById(IdRes.beaconDistance).performClick();
            answerConnection(address, models[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(consoles[i].getName(), next.getComponent().getClassName());
            assertEquals(address, next.getStringExtra(".util.BeaconLeProxy.EXTRA_ADDRESS"));
        }
    }

    /** Types a password into the console's dialog and submits it. */
    static void submitPassword(String password) {
        // Works on whichever dialog was shown last, so the console's password dialog must still be
        // the latest.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ble.IdRes.et_input)).setText(password);
        dialog.findViewById(ble.IdRes.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consoleAcceptsTheRightPasswordAndRefusesAWrongOne() throws Exception {
        connect("Beacon,R2");
        BeaconConsoleActivity console = start(BeaconConsoleActivity.class, null);
        // Five characters give the invalid_password_max message. A wrong twelve-digit password
        // gives invalid_password and leaves the dialog open. Only the seeded password gives the
        // success message.
        submitPassword("12345");
        assertEquals(app.getString(StringRes.invalid_password_max), ShadowToast.getTextOfLatestToast());
        submitPassword("000000000000");
        assertEquals(app.getString(StringRes.invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        submitPassword(PASSWORD);
        assertEquals(app.getString(StringRes.beacon_password_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Success stores the password as the login password, and the last register named is the
        // password register, whose seeded value setValue never overwrites.
        assertEquals(PASSWORD, BeaconPreferences.getLoginPassword(app));
        assertEquals(BeaconField.password.typeId, command);
    }

    @Test
    public void dataTabWritesTextAndCountsIt() throws Exception {
        connect("Beacon,R2");
        BeaconConsoleActivity console = start(BeaconConsoleActivity.class, null);
        // The password dialog opens with the console and is dismissed before the data tab is used.
        ShadowDialog.getLatestDialog().dismiss();
        ((android.widget.CheckBox) console.findViewById(R.id.ascii_checkbox)).setChecked(true);
        ((EditText) console.findViewById(R.id.input_text)).setText("hello");
        console.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With ASCII ticked, the text goes out as its bytes on the data characteristic, slot 0,
        // and the send total counts 5.
        assertArrayEquals("hello".getBytes(), sent.get(sent.size() - 1));
        assertEquals("5", ((TextView) console.findViewById(R.id.tx_total)).getText().toString());

        FragmentTabHost tabs = console.findViewById(ble.IdRes.tabHost);
        // Switching to tab 1 and back must keep the total, so a second five-byte send brings it to
        // 10.
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) console.findViewById(R.id.input_text)).setText("hello");
        console.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", ((TextView) console.findViewById(R.id.tx_total)).getText().toString());
    }

    /** Opens the setter of a parameter row, lets edit fill it in, and hands its result back to the console. */
    Intent runSetter(Activity console, ListView list, BeaconField field, java.util.function.Consumer<Activity> edit) throws Exception {
        ParamAdapter adapter = (ParamAdapter) list.getAdapter();
        // The row is found by a linear search, so the field must be in the adapter, or the search
        // runs past its end.
        int row = 0;
        while (adapter.getItem(row) != field) row++;
        adapter.getView(row, null, list).performClick();
        // The row click starts the setter for a result. The setter is then started by hand from
        // that intent's class name and extras, and its result goes back to the console with
        // RESULT_OK.
        ShadowActivity.IntentForResult started = shadowOf(console).getNextStartedActivityForResult();
        Activity setter = start(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent);
        edit.accept(setter);
        shadowOf(Looper.getMainLooper()).idle();
        // The setter must finish on its own after edit; if it stays open, for example after
        // refusing the input, the assert fails here.
        assertTrue(setter.isFinishing());
        Intent data = shadowOf(setter).getResultIntent();
        shadowOf(console).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    static void select(android.widget.Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is also called directly, so the choice takes effect at once instead of
        // waiting on the spinner's own dispatch.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void testButtonReadsTheRegistersAndSetterResultsAreWritten() throws Exception {
        connect("Beacon,R2");
        // Seeded before the console starts, so the test button reads 00 01 for major.
        regs.put((int) BeaconField.major.typeId, bytes("0001"));
        BeaconConsoleActivity console = start(BeaconConsoleActivity.class, null);
        ShadowDialog.getLatestDialog().dismiss();
        ((FragmentTabHost) console.findViewById(ble.IdRes.tabHost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The test button reads every register through slots 4 and 3; afterwards each row but the
        // last holds a value, and the last row is reset.
        console.findViewById(IdRes.btn_test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = console.findViewById(IdRes.lv_params);
        ParamAdapter adapter = (ParamAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount() - 1; i++) assertTrue(adapter.getItem(i).name(), adapter.getItem(i).value != null);
        assertEquals(BeaconField.reset, adapter.getItem(adapter.getCount() - 1));
        // The sixth row from the end is expected to show 1, the seeded 00 01 as a decimal.
        assertEquals("1", ((TextView) adapter.getView(adapter.getCount() - 6, null, list).findViewById(android.R.id.text2)).getText().toString());

        runSetter(console, list, BeaconField.ble_name, a -> {
            assertEquals("Beacon", ((EditText) a.findViewById(IdRes.nameInput)).getText().toString());
            ((EditText) a.findViewById(IdRes.nameInput)).setText("Beacon2");
            a.findViewById(IdRes.confirmButton).performClick();
        });
        // The new name reaches the register through slot 2 as its plain bytes.
        assertArrayEquals("Beacon2".getBytes(), regs.get((int) BeaconField.ble_name.typeId));

        runSetter(console, list, BeaconField.major, a -> {
            ((EditText) a.findViewById(IdRes.edit_value)).setText("1234");
            a.findViewById(IdRes.btn_confirm).performClick();
        });
        // The decimal 1234 is written as the two bytes 04 D2, high byte first.
        assertArrayEquals(bytes("04D2"), regs.get((int) BeaconField.major.typeId));

        Intent url = runSetter(console, list, BeaconField.eddystone_url, a -> {
            ((EditText) a.findViewById(R.id.prop_a2_wi)).setText("-20");
            select(a.findViewById(R.id.sp_scheme), 3);
            ((EditText) a.findViewById(R.id.et_url)).setText("example");
            select(a.findViewById(R.id.sp_suffix), 7);
            a.findViewById(R.id.submit_btn).performClick();
        });
        // The expected bytes follow from the input: EC is -20 as a signed byte, 03 the scheme
        // position, then example in ASCII, then 07 the suffix position. The same hex is both the
        // result extra and the stored register.
        assertEquals("EC036578616D706C6507", url.getStringExtra("extra_input_string"));
        assertArrayEquals(bytes("EC036578616D706C6507"), regs.get((int) BeaconField.eddystone_url.typeId));
    }

    @Test
    public void settersRefuseEmptyAndTooLongValues() {
        // No beacon is connected in this test, so the model number and the URL register value are
        // set directly.
        BeaconPreferences.setModelNumberString(app, "Beacon,R2");
        BeaconField.eddystone_url.value = new byte[BeaconField.eddystone_url.length];
        Activity url = start(EddystoneURLSetLActivity.class,
                new Intent(app, EddystoneURLSetLActivity.class).putExtra(".util.BeaconLeProxy.EXTRA_REG", BeaconField.eddystone_url));
        ((EditText) url.findViewById(R.id.prop_a2_wi)).setText("-20");
        url.findViewById(R.id.submit_btn).performClick();
        // A Tx power with no URL is refused with a toast and the screen stays open; a lone minus
        // sign is refused as outside -127 to 0.
        assertEquals("No URL content entered", ShadowToast.getTextOfLatestToast());
        assertFalse(url.isFinishing());
        ((EditText) url.findViewById(R.id.prop_a2_wi)).setText("-");
        url.findViewById(R.id.submit_btn).performClick();
        assertEquals("Tx Power should be -127~0", ShadowToast.getTextOfLatestToast());
        assertFalse(url.isFinishing());

        BeaconField.eddystone_uid.value = new byte[BeaconField.eddystone_uid.length];
        Activity uid = start(EddystoneUIDSetLActivity.class,
                new Intent(app, EddystoneUIDSetLActivity.class).putExtra(".util.BeaconLeProxy.EXTRA_REG", BeaconField.eddystone_uid));
        ((EditText) uid.findViewById(R.id.prop_a2_wi)).setText("-");
        uid.findViewById(R.id.submit_btn).performClick();
        assertEquals("Tx Power should be -127~0", ShadowToast.getTextOfLatestToast());
        assertFalse(uid.isFinishing());

        Activity name = start(NameSetActivity.class, new Intent(app, NameSetActivity.class));
        EditText input = name.findViewById(IdRes.nameInput);
        input.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        // The name field stops at 18 characters: typing 26 letters leaves 18 and sets the
        // max-length error.
        assertEquals(18, input.length());
        assertEquals(app.getString(ble.StringIds.maxLengthExceeded, 18), input.getError().toString());

        Activity dec = start(RegDecValueActivity.class,
                new Intent(app, RegDecValueActivity.class).putExtra(".util.BeaconLeProxy.EXTRA_REG", BeaconField.major));
        ((EditText) dec.findViewById(IdRes.edit_value)).setText("70000");
        // 70000 is over 65535, the most two bytes hold, so the value_out_of_range toast shows and
        // the screen stays open.
        dec.findViewById(IdRes.btn_confirm).performClick();
        assertEquals(app.getString(StringRes.value_out_of_range), ShadowToast.getTextOfLatestToast());
        assertFalse(dec.isFinishing());
    }

    /** The beacon's OAD service asks for something by notifying on one of its characteristics. */
    void notifyFromTarget(UUID uuid, byte[] value) {
        BluetoothGatt gatt = service.getGatt(IBEACON);
        BluetoothGattCharacteristic c = gatt.getService(GattUuids.OAD_SERVICE).getCharacteristic(uuid);
        // The value is set on the program's own characteristic, and onCharacteristicChanged is
        // then called on the program's GATT callback directly, as a notification would arrive.
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firmwareDialogProgramsANewerStoredImage() throws Exception {
        connect("CC2541_BEACON_V1.0");
        // 64 bytes: bytes 16 to 63 hold their own index, and bytes 0 to 15 stay zero except
        // image[6].
        byte[] image = new byte[64];
        for (int i = 16; i < image.length; i++) image[i] = (byte) i;
        image[6] = 16; // 16 words of 4 bytes
        java.io.File file = new java.io.File(app.getFilesDir(), "beacon.bin");
        java.nio.file.Files.write(file.toPath(), image);
        // The record is built by hand and saved to the database, so no download is needed: version
        // code 20, checksum CC2541_BEACON, the cc2541 OAD type and the local file.
        FwRevisionInfo info = FwRevisionInfo.parse("{\"status\":0,\"data\":{\"version_code\":20,\"version_name\":\"V2.0\",\"download_url\":\"\",\"content\":\"Fixes\"}}");
        info.checksum = "CC2541_BEACON";
        info.savedPath = file.getPath();
        info.oadType = OadType.cc2541_oad;
        FirmwareVersionDb db = new FirmwareVersionDb(app);
        db.save(info);
        db.close();

        BeaconConsoleActivity console = start(BeaconConsoleActivity.class, null);
        ShadowDialog.getLatestDialog().dismiss();
        ((FragmentTabHost) console.findViewById(ble.IdRes.tabHost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The tip view opens a confirm dialog, whose OK brings up the firmware update dialog.
        console.findViewById(IdRes.v_tip).performClick();
        ShadowDialog.getLatestDialog().findViewById(ble.IdRes.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof BeaconFwUpdateDialog && update.isShowing());

        // The identify notification starts the transfer, and the message switches to fw_updating.
        notifyFromTarget(GattUuids.IMAGE_IDENTIFY, new byte[]{0, 0, 16, 0, 'A', 'A', 'A', 'A'});
        assertEquals(app.getString(StringRes.fw_updating), ((TextView) update.findViewById(IdRes.tv_message)).getText().toString());
        // Each block request names its block number, low byte first. Bytes 2 to 17 of the
        // program's next write must be image bytes block * 16 to block * 16 + 15, so block 3 sends
        // bytes 48 to 63. The local sent hides the field of that name and holds the GATT's latest
        // write.
        for (int block = 0; block < 4; block++) {
            notifyFromTarget(GattUuids.IMAGE_BLOCK, new byte[]{(byte) block, 0});
            byte[] sent = shadowOf(service.getGatt(IBEACON)).getLatestWrittenBytes();
            assertArrayEquals(java.util.Arrays.copyOfRange(image, block * 16, block * 16 + 16), java.util.Arrays.copyOfRange(sent, 2, 18));
        }
        // Four blocks of 16 cover all 64 bytes, so the progress reads 100%.
        assertEquals("100%", ((TextView) update.findViewById(IdRes.tv_percent)).getText().toString());
        assertEquals(100, ((android.widget.ProgressBar) update.findViewById(IdRes.pb_progress)).getProgress());
    }
}
