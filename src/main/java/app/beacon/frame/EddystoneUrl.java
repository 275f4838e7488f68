/*
 * Decodes an Eddystone-URL frame into a readable URL. Byte 1 is the signed Tx power, and the bytes
 * from index 2 onward are the compressed URL. Companion.decode expands them using two shared
 * static tables: the first byte selects a scheme prefix, and each later byte from 0 to 13 expands
 * to a domain suffix. Any other byte is appended as a character. describe() shows the result as a
 * clickable HTML link.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.Html;
import android.util.SparseArray;

import app.util.HexUtil;

import java.util.Arrays;
import java.util.Objects;

public final class EddystoneUrl extends EddystoneFrame {
    public static final Companion companion = new Companion();
    /**
     * Maps the first encoded byte to a scheme. Codes outside 0..4 have no entry, and decode then
     * starts with an empty string.
     */
    private static final SparseArray prefixTable = new SparseArray() {
        {
            put(0, "http://www.");
            put(1, "https://www.");
            put(2, "http://");
            put(3, "https://");
            put(4, "urn:uuid:");
        }
    };
    /**
     * Codes 0..6 add a trailing slash and codes 7..13 do not, so 0x00 gives ".com/" and 0x07 gives
     * ".com".
     */
    private static final SparseArray suffixTable = new SparseArray() {
        {
            put(0, ".com/");
            put(1, ".org/");
            put(2, ".edu/");
            put(3, ".net/");
            put(4, ".info/");
            put(5, ".biz/");
            put(6, ".gov/");
            put(7, ".com");
            put(8, ".org");
            put(9, ".edu");
            put(10, ".net");
            put(11, ".info");
            put(12, ".biz");
            put(13, ".gov");
        }
    };
    private final String url;
    private final byte txPower;

    public static final class Companion {
        private Companion() {
        }

        public final SparseArray getPrefixes() {
            return EddystoneUrl.getPrefixes();
        }

        public final SparseArray getSuffixes() {
            return EddystoneUrl.getSuffixes();
        }

        public final String decode(byte[] encodedUrl) {
            if (encodedUrl.length == 0) {
                return "";
            }
            // The signed byte is used as the key, so a first byte of 0x80 looks up -128, finds
            // nothing and gives no prefix.
            String prefix = (String) getPrefixes().get(encodedUrl[0]);
            StringBuffer url = new StringBuffer(prefix != null ? prefix : "");
            int length = encodedUrl.length;

            for (int i = 1; i < length; ++i) {
                int charCode = encodedUrl[i] & 255;
                // codes 0..13 expand to a domain suffix
                if (0 <= charCode && 13 >= charCode) {
                    url.append((String) getSuffixes().get(charCode));
                } else {
                    url.append((char) charCode);
                }
            }

            return url.toString();
        }
    }

    public EddystoneUrl(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
        setFrameType(getServiceData()[0]);
        txPower = getServiceData()[1];
        // With exactly two bytes of service data this range is empty, and decode returns "".
        byte[] encodedUrl = Arrays.copyOfRange(getServiceData(), 2, getServiceData().length);
        url = companion.decode(encodedUrl);
    }

    /**
     * Returns the shared static table itself, not a copy.
     */
    public static final SparseArray getPrefixes() {
        return prefixTable;
    }

    public static final SparseArray getSuffixes() {
        return suffixTable;
    }

    public static final String decodeUrl(byte[] encodedUrl) {
        return companion.decode(encodedUrl);
    }

    public CharSequence describe(Context context) {
        String name = this.deviceName;
        String addr = this.address;
        byte txPow = this.txPower;
        String link = this.url;
        return Html.fromHtml("<b>Eddystone-URL</b><br>Name: " + name + "<br>Address: " + addr + "<br>Tx Power at 0m: " + txPow + "dBm<br>URL: " + "<a href=\"" + link + "\">" + link + "</a><br>Timestamp: " + this.formatTimestamp());
    }

    public boolean equals(Object other) {
        if (other instanceof EddystoneUrl) {
            return Objects.equals(this.address, ((EddystoneUrl) other).address);
        } else {
            return false;
        }
    }

    public String toString() {
        return "EddystoneURL [txPower=" + (int) this.txPower + ", url=" + this.url + "]\n" + HexUtil.toHexString(this.getServiceData());
    }
}
