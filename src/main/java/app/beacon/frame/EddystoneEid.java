/*
 * Reads an Eddystone-EID frame from the service data that EddystoneFrame extracted. Byte 0 is the
 * frame type, byte 1 is the signed Tx power and bytes 2..9 are the ephemeral identifier.
 * describe() renders these as HTML, and equality depends only on the device address.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import app.util.HexUtil;

import java.util.Arrays;
import java.util.Objects;

public final class EddystoneEid extends EddystoneFrame {
    private final byte[] ephemeralId;
    private final byte txPower;

    public EddystoneEid(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
        setFrameType(getServiceData()[0]);
        txPower = getServiceData()[1];
        // Factory only requires two bytes here, and Arrays.copyOfRange zero-pads past the end, so
        // shorter service data yields an identifier with trailing zero bytes.
        ephemeralId = Arrays.copyOfRange(getServiceData(), 2, 10);
    }

    public CharSequence describe(Context context) {
        String name = deviceName;
        String addr = address;
        // The signed byte prints directly as dBm, so 0xEE shows as -18.
        byte txPow = txPower;
        String id = HexUtil.toHexString(ephemeralId);
        Spanned spanned = Html.fromHtml(
                "<b>Eddystone-EID</b><br>" +
                        "Name: " + name + "<br>" +
                        "Address: " + addr + "<br>" +
                        "Tx Power at 0m: " + txPow + "dBm<br>" +
                        "Ephemeral Identifier: " + id + "<br>" +
                        "Timestamp: " + formatTimestamp()
        );
        return spanned;
    }

    public boolean equals(Object other) {
        if (other instanceof EddystoneEid) {
            return Objects.equals(address, ((EddystoneEid) other).address);
        }
        return false;
    }

    public String toString() {
        return "EddystoneEID [address: " + address
                + ", txPower=" + (int) txPower
                + ", ephemeralIdentifier=" + HexUtil.toHexString(ephemeralId)
                + "]\n" + HexUtil.toHexString(getServiceData());
    }
}
