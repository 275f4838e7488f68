/*
 * Builds and reads an eight-byte clock frame. buildTimeFrame snapshots the local calendar into the
 * frame, and parseTimeFrame turns such bytes back into a text timestamp.
 */
package ble2;

import java.util.Calendar;
import java.util.Locale;

public abstract class TimeFrames {
    public static final byte[] header = {(byte)0xf0, (byte)0x41};

    // Frame layout: 0xF1, year (big-endian, 2 bytes), month, day, hour, minute, second
    public static byte[] buildTimeFrame() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, hence the +1 when the month is stored.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        byte[] data = new byte[8];
        data[0] = (byte)0xf1;
        // The year goes high byte first; for example, 0x07D0 becomes 0x07 then 0xD0.
        data[1] = (byte)((year >> 8) & 0xff);
        data[2] = (byte)(year & 0xff);
        data[3] = (byte)(month + 1);
        data[4] = (byte)day;
        data[5] = (byte)hour;
        data[6] = (byte)minute;
        data[7] = (byte)second;

        return data;
    }

    public static String parseTimeFrame(byte[] data) {
        // The 0xff mask undoes Java's signed bytes, since 0xD0 would otherwise read as -48. The
        // input needs at least eight bytes, and byte 0 is not checked.
        int year   = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
        int month  = data[3];
        int day    = data[4];
        int hour   = data[5];
        int minute = data[6];
        int second = data[7];

        return String.format(Locale.US, "%d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }
}
