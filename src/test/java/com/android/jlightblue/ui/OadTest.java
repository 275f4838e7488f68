/*
 * Robolectric tests of the OAD flow. Each starts from DeviceControlActivity connected to a
 * GattModule, picks a type on its third tab, and builds OADActivity from the Intent that tab
 * starts. The tests cover an image chosen through the document picker and sent block by block on
 * notification, and a reset command written before the header goes out once the device reconnects
 * and reports changed services. They also cover a type whose command and data writes are paced by
 * held confirmations, where the transfer stops when the last write fails.
 */
package com.android.jlightblue.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.android.jlightblue.oad.OADActivity;
import com.telvitor.ble_datatrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;

import app.gatt.GattUuids;
import ble.oad.OadType;
import oad.OadPreferences;

@RunWith(RobolectricTestRunner.class)
public class OadTest {
    /**
     * Static so the helpers can reach it; openOad replaces it, and so does a reconnect, so
     * lastWrite reads the current module.
     */
    static GattModule module;
    /** 64 bytes: a header whose length field (bytes 6-7, in 4-byte words) says 16, then data. */
    static final byte[] IMAGE = new byte[64];

    static {
        // Every other byte equals its index, so any slice shows where in the image it came from.
        for (int i = 0; i < IMAGE.length; i++) IMAGE[i] = (byte) i;
        IMAGE[6] = 16;
        IMAGE[7] = 0;
    }

    /** The document picker's side: the image's display name (its bytes are registered as a stream). */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any Uri with one row naming fw.bin, which becomes the copied file's name; the
         * other methods do nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"fw.bin"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** DeviceControlActivity connected to a device with these services; its OAD tab opens the off-chip type. */
    private static OADActivity openOad(BluetoothGattService... services) {
        // Position 3 of the OAD tab's list is the off-chip type.
        return openOad(3, OadType.cc2640_off_chip_oad, services);
    }

    /** As above, opening the type listed at this position of the OAD tab. */
    private static OADActivity openOad(int position, OadType type, BluetoothGattService... services) {
        GattModule.bindProxy();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
                .putExtra(DeviceControlActivity.EXTRA_ADDRESS, GattModule.ADDRESS);
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        module = new GattModule().attach(services);
        // Three tabs; index 2 is the OAD tab, whose fragment is tagged "2" and whose view is the
        // list of types.
        assertEquals(3, control.getSupportActionBar().getTabCount());
        control.getSupportActionBar().setSelectedNavigationItem(2);
        GattModule.idle(20);
        ListView types = (ListView) control.getSupportFragmentManager().findFragmentByTag("2").getView();
        // Tapping a type starts OADActivity with that type as extra_oad_type, which is checked
        // before the activity is built from the same Intent.
        types.performItemClick(types, position, position);
        Intent next = shadowOf(control).getNextStartedActivity();
        assertEquals(type, next.getSerializableExtra("extra_oad_type"));
        return Robolectric.buildActivity(OADActivity.class, next).setup().get();
    }

    private static BluetoothGattService oadService() {
        return GattModule.service(GattUuids.OAD_SERVICE, GattModule.RWN, GattUuids.IMAGE_IDENTIFY, GattUuids.IMAGE_BLOCK);
    }

    private static byte[] lastWrite() {
        // Throws IndexOutOfBoundsException when nothing has been written yet.
        return module.writes.get(module.writes.size() - 1);
    }

    @Test
    public void oadTabSendsTheChosenImageToTheDevice() throws Exception {
        // The authority matches the document Uri, so the screen's display-name query reaches
        // Images.
        Robolectric.setupContentProvider(Images.class, "gatt.test.images");
        OADActivity oad = openOad(oadService());

        Menu menu = new MenuBuilder(oad);
        oad.onCreateOptionsMenu(menu);
        // On this screen the reset-command item is what starts the document picker.
        oad.onOptionsItemSelected(menu.findItem(R.id.action_reset_cmd));
        Intent picker = shadowOf(oad).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri document = Uri.parse("content://gatt.test.images/fw");
        // The stream is registered before the result is delivered, since the file path is already
        // set as soon as the result returns.
        shadowOf(oad.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(IMAGE));
        shadowOf(oad).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        String copied = OadPreferences.instance.getFilePath(oad, OadType.cc2640_off_chip_oad);
        assertTrue(copied, copied.endsWith("/oad/fw.bin"));

        oad.findViewById(R.id.btnStart).performClick();
        GattModule.idle(20);
        // Start first writes the header, the image's first 16 bytes.
        assertArrayEquals(Arrays.copyOf(IMAGE, 16), lastWrite());
        // The device asks for blocks 0 to 3 by notifying each block number in two bytes, and each
        // answer is those two bytes followed by 16 image bytes. The header's 16 words make 64
        // bytes, so block 3 (bytes 48 to 63) is the last and brings progress to 64 / 64 and 100.
        for (int block = 0; block < 4; block++) {
            module.notify(module.chr(GattUuids.OAD_SERVICE, GattUuids.IMAGE_BLOCK), (byte) block, (byte) 0);
        }
        assertEquals(3, lastWrite()[0]);
        assertArrayEquals(Arrays.copyOfRange(IMAGE, 48, 64), Arrays.copyOfRange(lastWrite(), 2, 18));
        assertTrue(((TextView) oad.findViewById(R.id.tvProgress)).getText().toString().startsWith("64 / 64 bytes"));
        assertEquals(100, ((ProgressBar) oad.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void resetCommandFirstThenTheImageAfterTheDeviceComesBack() throws Exception {
        // The image is saved and its path stored beforehand, so Start needs no picker.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw.bin");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(IMAGE);
        }
        OadPreferences.instance.setFilePath(RuntimeEnvironment.getApplication(), OadType.cc2640_off_chip_oad, image.getPath());
        // A second service holding the control characteristic is offered alongside the OAD
        // service.
        OADActivity oad = openOad(oadService(), GattModule.service(GattUuids.oadService, GattModule.RWN, GattUuids.controlCharacteristic));
        // A touch on the reset-command field starts the hex editor for a result, and its string
        // sets the command that Start sends first.
        oad.findViewById(R.id.etResetCmd).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent editor = shadowOf(oad).getNextStartedActivityForResult().intent;
        shadowOf(oad).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("extra_hex_string", "CC 33 3C C3 00 01"));

        oad.findViewById(R.id.btnStart).performClick();
        assertArrayEquals(new byte[]{(byte) 0xCC, 0x33, 0x3C, (byte) 0xC3, 0, 1}, lastWrite());
        module.disconnect();
        module = new GattModule().attach(oadService()); // the loader, reconnected by the screen
        // After the reconnected device reports changed services, the header goes out.
        module.serviceChanged();
        assertArrayEquals(Arrays.copyOf(IMAGE, 16), lastWrite());
    }

    @Test
    public void phyAcksArrivingAfterTheCommandWriteIsConfirmedSendTheHeaderThenTheDataAndAFailedLastWriteIsNoFinish() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw.hex");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An Intel HEX image: an extended linear address record setting the upper address to
            // 1FFF, one data record of 01 02 03 04 at offset 0, and the end-of-file record.
            out.write(":020000041FFFDC\n:0400000001020304F2\n:00000001FF\n".getBytes());
        }
        OadPreferences.instance.setFilePath(RuntimeEnvironment.getApplication(), OadType.phy6202_oad, image.getPath());
        UUID phy = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
        UUID control = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
        UUID response = UUID.fromString("5833ff03-9b8b-5191-6142-22a4536ef123");
        UUID data = UUID.fromString("5833ff04-9b8b-5191-6142-22a4536ef123");
        OADActivity oad = openOad(6, OadType.phy6202_oad, GattModule.service(phy, GattModule.RWN, control, response, data));
        // Command writes wait for the test, so it controls when each command counts as confirmed.
        module.held = control;

        oad.findViewById(R.id.btnStart).performClick();
        assertArrayEquals(new byte[]{1, 1, 0}, lastWrite()); // start, one partition
        // The start command is confirmed, then the device's response is notified, and the header
        // write follows.
        module.answerWrite();
        module.notify(module.chr(phy, response), (byte) 0, (byte) 0x81);
        assertArrayEquals(new byte[]{2, 0}, Arrays.copyOf(lastWrite(), 2));
        assertArrayEquals(new byte[]{0, 0, (byte) 0xFF, 0x1F, 4}, Arrays.copyOfRange(lastWrite(), 6, 11)); // segment 1FFF0000, 4 bytes
        module.answerWrite();
        // From here, data writes wait instead of command writes.
        module.held = data;
        module.notify(module.chr(phy, response), (byte) 0, (byte) 0x84);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, lastWrite());
        // the last chunk's write fails: the transfer stops, not finished
        module.answerWrite(BluetoothGatt.GATT_FAILURE);
        assertEquals(0, ((ProgressBar) oad.findViewById(R.id.progressBar)).getProgress());
    }
}
