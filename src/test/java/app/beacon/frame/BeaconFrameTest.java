/*
 * Checks that BeaconFrame.parse turns raw advertising records, given as hex strings grouped by
 * spaces, into the matching frame type, and that each frame's toString and describe text carry the
 * decoded fields; records it does not recognise as a beacon yield null.
 */
package app.beacon.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.HexUtil;

@RunWith(RobolectricTestRunner.class)
public class BeaconFrameTest {

    /**
     * Robolectric's default adapter gives a device for any valid address, and every parse uses it
     * with RSSI -60.
     */
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    private BeaconFrame parse(String record) {
        return BeaconFrame.parse(device, -60, HexUtil.hexToBytes(record));
    }

    @Test
    public void iBeaconFieldsComeFromTheManufacturerData() {
        // After the flags, the manufacturer data gives major 04 D2 = 1234, minor 00 07 = 7 and
        // reference RSSI byte C5, read signed as -59.
        BeaconFrame frame = parse("020106 1AFF4C000215 FDA50693A4E24FB1AFCFC6EB07647825 04D2 0007 C5");
        assertTrue(frame instanceof IBeacon);
        assertEquals("iBeacon [uuid=fda50693-a4e2-4fb1-afcf-c6eb07647825, major=1234, minor=7, referenceRssi=-59]", frame.toString());
        assertTrue(frame.describe(RuntimeEnvironment.getApplication()).toString().contains("Major: 1234"));
        assertTrue(frame.describe(RuntimeEnvironment.getApplication()).toString().contains("Reference RSSI: -59 dBm (at 1 m)"));
    }

    @Test
    public void eddystoneUrlExpandsPrefixAndSuffix() {
        // TX power byte EB read signed is -21; the scheme byte 03 and the closing 07 expand into
        // the URL's prefix and suffix.
        BeaconFrame frame = parse("020106 0303AAFE 0E16AAFE 10EB 03 6578616D706C65 07");
        assertTrue(frame instanceof EddystoneUrl);
        assertTrue(frame.toString().startsWith("EddystoneURL [txPower=-21, url=https://example.com]"));
    }

    @Test
    public void eddystoneTlmReadsUnsignedBigEndianCounters() {
        // Big-endian fields: voltage 0x0BB8 = 3000, temperature 0x1780 = 23 + 0x80/256 = 23.5,
        // count 0x80000001 = 2147483649 kept unsigned, and time 0x258 = 600 tenths of a second,
        // one minute.
        BeaconFrame frame = parse("0303AAFE 1116AAFE 20 00 0BB8 1780 80000001 00000258");
        assertTrue(frame instanceof EddystoneTlm);
        assertTrue(frame.toString(), frame.toString().startsWith(
                "EddystoneTLM [version=0, batteryVoltage=3000, temperature=23.5, advPduCount=2147483649, time=0:01:00.000]"));
        // Time 0x0DBBA0 = 900000 tenths = 90000 s, shown as 25 hours with no rollover into days.
        BeaconFrame dayOld = parse("0303AAFE 1116AAFE 20 00 0BB8 1780 00000001 000DBBA0");
        assertTrue(dayOld.describe(RuntimeEnvironment.getApplication()).toString(),
                dayOld.describe(RuntimeEnvironment.getApplication()).toString().contains("Time since beacon power-up: 25:00:00.000"));
    }

    @Test
    public void otherRecordsAreNoBeacon() {
        // A service data frame of type 0x40, and manufacturer data without the first test's beacon
        // prefix, both give null.
        assertNull(parse("020106 0303AAFE 0416AAFE 40"));
        assertNull(parse("020106 05FF59000102"));
    }
}
