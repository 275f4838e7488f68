/*
 * Decodes an Eddystone-TLM telemetry frame. The constructor reads the version byte and, only for
 * version 0, reads battery millivolts, temperature, advertising PDU count and uptime at fixed
 * big-endian offsets through bytesToLong. For any other version those fields keep their zero
 * defaults. describe() and toString() show the values, with uptime formatted by getUptime.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.Html;

import app.util.HexUtil;

import java.util.Arrays;
import java.util.Objects;

public final class EddystoneTlm extends EddystoneFrame {
    public static final Companion companion = new Companion();
    private long advPduCount;
    private int batteryMv;
    private float temperature;
    private long timeSincePowerUp;
    private final byte version;

    public static final class Companion {
        private Companion() {
        }


    }


    public EddystoneTlm(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
        setFrameType(getServiceData()[0]);
        version = getServiceData()[1];
        if (this.version == (byte) 0) {
            // Bytes 2..3 are the battery voltage, so 0x0B 0xB8 gives 3000 mV.
            byte[] batteryMvBytes = Arrays.copyOfRange(getServiceData(), 2, 4);
            batteryMv = (int) bytesToLong(batteryMvBytes);
            // Fixed point with eight fractional bits: the signed integer byte plus the fraction
            // byte over 256. For example, 0x15 and 0x80 give 21.5, and 0xFE and 0x80 give -1.5.
            temperature = (float) getServiceData()[4] + (((float) (getServiceData()[5] & 255)) / 256.0f);
            byte[] advPduCountBytes = Arrays.copyOfRange(getServiceData(), 6, 10);
            advPduCount = bytesToLong(advPduCountBytes);
            // When the service data is exactly ten bytes long, copyOfRange zero-pads this range
            // and the uptime reads as 0.
            byte[] timeSincePowerUpBytes = Arrays.copyOfRange(getServiceData(), 10, 14);
            timeSincePowerUp = bytesToLong(timeSincePowerUpBytes);
        }
    }

    /**
     * Splits milliseconds into h:mm:ss.mmm, so 3723456 becomes "1:02:03.456". Hours are not
     * wrapped at 24.
     */
    private String formatMillis(long milliseconds) {
        long ms = milliseconds % 1000;
        long seconds = (milliseconds / 1000) % 60;
        long minutes = (milliseconds / 60000) % 60;
        long hours = milliseconds / 3600000;

        // 포맷 문자열을 만듭니다.
        String format = "%d:%02d:%02d.%03d";

        // 시간 형식을 문자열로 변환하고 반환합니다.
        return String.format(format, hours, minutes, seconds, ms);
    }

    public CharSequence describe(Context context) {
        String name = deviceName;
        String addr = address;
        byte ver = version;
        int voltage = batteryMv;
        float temp = temperature;
        long pduCount = advPduCount;
        String uptime = getUptime();
        return Html.fromHtml(("<b>Eddystone-TLM</b><br>Name: " + name) + "<br>Address: " + addr + "<br>Version: " + ver + "<br>Battery voltage: " + voltage + "mV<br>Temperature: " + temp + "℃<br>Advertising PDU count: " + pduCount + "<br>Time since beacon power-up: " + uptime + "<br>Timestamp: " + formatTimestamp());
    }

    public boolean equals(Object other) {
        if (other instanceof EddystoneTlm) {
            return Objects.equals(address, ((EddystoneTlm) other).address);
        }
        return false;
    }

    public final String getUptime() {
        // The counter counts tenths of a second, so it is multiplied by 100 to get milliseconds:
        // 36000 becomes "1:00:00.000".
        return formatMillis(timeSincePowerUp * 100);
    }

    public String toString() {
        return "EddystoneTLM [version=" + ((int) version) + ", batteryVoltage=" + batteryMv + ", temperature=" + temperature + ", advPduCount=" + advPduCount + ", time=" + getUptime() + "]\n" + HexUtil.toHexString(getServiceData());
    }
}
