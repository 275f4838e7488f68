/*
 * Round-trips a firmware revision through FirmwareVersionDb. A parsed server reply is completed
 * with checksum, file path, OAD type and reboot flag, saved and closed, then loaded again by its
 * checksum string, while an unsaved key loads as null. It also checks the address shift used for
 * the PHY loader.
 */
package app.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.firmware2.FwRevisionInfo;
import ble.oad.OadType;

@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionDbTest {

    @Test
    public void storedImageIsFoundByModelWithItsTypeAndRebootFlag() {
        Context context = RuntimeEnvironment.getApplication();
        FwRevisionInfo info = FwRevisionInfo.parse("{\"status\":0,\"data\":{\"version_code\":7,\"version_name\":\"V1.07\","
                + "\"download_url\":\"http://127.0.0.1/fw.bin\",\"content\":\"fixes\"}}");
        info.checksum = "TC,6202#7,1,20,S";
        info.savedPath = "/tmp/fw.bin";
        // The OAD type is derived from the checksum text; for this one it must come out as
        // phy6202_oad, as asserted below.
        info.oadType = FwRevisionInfo.getOadType(info.checksum);
        info.needRebootToOad = true;
        FirmwareVersionDb db = new FirmwareVersionDb(context);
        db.save(info);
        // Closed before the static load opens the store again.
        db.close();

        FwRevisionInfo stored = FirmwareVersionDb.load(context, "TC,6202#7,1,20,S");
        assertEquals("V1.07", stored.versionName);
        assertEquals(OadType.phy6202_oad, stored.oadType);
        assertEquals("/tmp/fw.bin", stored.savedPath);
        assertTrue(stored.needRebootToOad);
        assertNull(FirmwareVersionDb.load(context, "CC2541_BEACON"));
        // The PHY loader comes back one address up, without carry.
        assertEquals("11:22:33:44:12:00", FwRevisionInfo.adjustAddress("11:22:33:44:12:FF", info.checksum));
    }
}
