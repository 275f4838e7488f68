/*
 * Tests FirmwareUpdateDialog's OAD transfer against ModuleStandIn offering the primary, OAD and
 * reboot services. store writes a 32-byte image to the cache and saves a FwRevisionInfo pointing
 * at it under the REVISION checksum. It also puts the same string into the preferences as
 * model_number_string. program shows the dialog and answers the identify and first block requests.
 * Tests then finish the transfer, pass through a reboot and reconnect at an adjusted address, or
 * drop the link midway.
 */
package com.telvitor.ble_datatrans.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.ble.util.PrefsUtils;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import app.gatt.GattUuids;
import ble.DeviceModel;
import ble.oad.OadType;
import ble2.BleUuids;

/** J11: the firmware row's dialog programs the stored image into a module that answers the OAD characteristics. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest {
    private static final String REVISION = "TC,41#6,1,20,S";
    private final ModuleStandIn module = new ModuleStandIn("00:11:22:33:44:55");
    private ControlActivity activity;

    private static BluetoothGattService[] services() {
        return new BluetoothGattService[]{
                ModuleStandIn.service(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids),
                ModuleStandIn.service(GattUuids.OAD_SERVICE, GattUuids.IMAGE_IDENTIFY, GattUuids.IMAGE_BLOCK),
                ModuleStandIn.service(GattUuids.REBOOT_SERVICE_UUID, GattUuids.REBOOT_CHARACTERISTIC_UUID)};
    }

    @Before
    public void setUp() throws Exception {
        module.connect(services());
        activity = Robolectric.buildActivity(ControlActivity.class, new Intent()
                .putExtra("LeProxy.EXTRA_MODEL_NUMBER", DeviceModel.CC2541)).setup().get();
    }

    /** A stored record for the module's model and a 32-byte image (two 16-byte blocks). */
    private void store(boolean reboot) throws Exception {
        // 8 words of 4 bytes make 32, the length of the whole file, which splits into two 16-byte
        // blocks.
        byte[] image = new byte[32];
        image[6] = 8; // length in 4-byte words
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fw.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        FwRevisionInfo info = FwRevisionInfo.parse("{\"status\":0,\"data\":{\"version_code\":7,"
                + "\"version_name\":\"V1.07\",\"download_url\":\"fw.bin\",\"content\":\"new\"}}");
        // The parsed record's checksum, path, OAD type and reboot flag are set by hand; only the
        // JSON fields come from parse.
        info.checksum = REVISION;
        info.savedPath = file.getPath();
        info.oadType = OadType.cc2541_oad;
        info.needRebootToOad = reboot;
        FirmwareVersionDb db = new FirmwareVersionDb(activity);
        db.save(info);
        db.close();
        // The same REVISION string is stored as the module's model number.
        PrefsUtils.putPrefString(activity, "model_number_string", REVISION);
    }

    private FirmwareUpdateDialog program() {
        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog(activity);
        dialog.show();
        // 1100 ms of main-looper time lets the dialog start before the module answers.
        ModuleStandIn.idle(1100);
        module.notify(GattUuids.OAD_SERVICE, GattUuids.IMAGE_IDENTIFY, new byte[16]);
        // Answering the request for block 0 sends the first of the two blocks, so progress reads
        // 50%.
        module.notify(GattUuids.OAD_SERVICE, GattUuids.IMAGE_BLOCK, new byte[]{0, 0});
        assertEquals("50%", percent(dialog));
        return dialog;
    }

    private static String percent(FirmwareUpdateDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text_percent)).getText().toString();
    }

    @Test
    public void programsTheStoredImageToTheEnd() throws Exception {
        store(false);
        FirmwareUpdateDialog dialog = program();
        module.notify(GattUuids.OAD_SERVICE, GattUuids.IMAGE_BLOCK, new byte[]{1, 0});
        assertEquals("100%", percent(dialog));
        // The last write is 18 bytes: 2 bytes ahead of a 16-byte block.
        assertEquals(2 + 16, module.written().length);
    }

    @Test
    public void rebootsReconnectsThenProgramsAndCloses() throws Exception {
        store(true);
        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog(activity);
        dialog.show();
        ModuleStandIn.idle(100);
        // With needRebootToOad set, the latest write after 100 ms is this six-byte command to the
        // module.
        assertArrayEquals(new byte[]{(byte) 0xCC, 0x33, 0x3C, (byte) 0xC3, 0x00, 0x01}, module.written());
        // The module drops the link and comes back in its loader at the derived address.
        module.disconnect();
        ModuleStandIn.idle(1100);
        // The loader's address comes from FwRevisionInfo.adjustAddress applied to the original
        // address and REVISION; attach picks the newest connection opened to it.
        module.attach(FwRevisionInfo.adjustAddress(module.address, REVISION), services());
        module.serviceChanged();
        ModuleStandIn.idle(1100);
        module.notify(GattUuids.OAD_SERVICE, GattUuids.IMAGE_IDENTIFY, new byte[16]);
        module.notify(GattUuids.OAD_SERVICE, GattUuids.IMAGE_BLOCK, new byte[]{0, 0});
        module.notify(GattUuids.OAD_SERVICE, GattUuids.IMAGE_BLOCK, new byte[]{1, 0});
        assertEquals("100%", percent(dialog));
        module.disconnect();
        // Once the image is complete, a disconnect closes the dialog and finishes the control
        // screen.
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interruptedTransferReportsIt() throws Exception {
        store(false);
        FirmwareUpdateDialog dialog = program();
        module.disconnect();
        // A disconnect mid-transfer shows the interruption status and resets progress from 50% to
        // 0%.
        assertEquals("升级中断", ((TextView) dialog.findViewById(R.id.text_status)).getText().toString());
        assertEquals("0%", percent(dialog));
    }
}
