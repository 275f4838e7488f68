package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hex text and byte helpers. One class serves every name the callers use: hex text is upper case
 * with one space between bytes ("0A 1B"), parsing takes either case, ignores spaces, pads an odd
 * length with a leading 0 ("3e8" gives 03 E8) and throws IllegalArgumentException on other text.
 * Two-byte joins take the high byte first.
 */
public abstract class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String toHexString(byte b) {
        return toHexString(new byte[]{b});
    }

    public static String toHex(byte[] bytes) { return toHexString(bytes); }

    public static String toHex(byte b) { return toHexString(b); }

    public static String bytesToHex(byte[] bytes) { return toHexString(bytes); }

    public static String bytesToHexString(byte[] bytes) { return toHexString(bytes); }

    public static String byteArrayToHex(byte[] bytes) { return toHexString(bytes); }

    public static String byteToHex(byte b) { return toHexString(b); }

    public static String formatByte(byte b) { return toHexString(b); }

    public static byte[] hexToBytes(String hex) {
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) s = "0" + s;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Not hex: " + hex);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] hexStringToBytes(String hex) { return hexToBytes(hex); }

    public static byte[] fromHex(String hex) { return hexToBytes(hex); }

    public static byte[] hexToByteArray(String hex) { return hexToBytes(hex); }

    public static byte[] parseHex(String hex) { return hexToBytes(hex); }

    public static byte[] parseHexInput(String hex) { return hexToBytes(hex); }

    public static byte[] textToBytes(String hex) { return hexToBytes(hex); }

    /** A 16-bit value given as hex text, as two bytes low byte first. */
    public static byte[] hexToUint16Bytes(String hex) {
        int v = Integer.parseInt(hex.replace(" ", ""), 16);
        return new byte[]{lowByte((short) v), highByte((short) v)};
    }

    /** Four hex bytes of an address, low byte first. */
    public static byte[] addressToBytes(String hex) {
        byte[] b = hexToBytes(hex);
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
        return b;
    }

    public static short bytesToShort(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    public static short combineBytes(byte hi, byte lo) { return bytesToShort(hi, lo); }

    public static short toShort(byte hi, byte lo) { return bytesToShort(hi, lo); }

    public static int bytesToInt(byte hi, byte lo) { return bytesToShort(hi, lo) & 0xFFFF; }

    public static int toUnsignedShort(byte hi, byte lo) { return bytesToInt(hi, lo); }

    public static int toUint16(byte hi, byte lo) { return bytesToInt(hi, lo); }

    public static int joinBytes(byte hi, byte lo) { return bytesToInt(hi, lo); }

    /** len bytes from off; bigEndian false takes the first byte as the lowest. */
    public static int toInt(byte[] b, int off, int len, boolean bigEndian) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            int k = bigEndian ? off + i : off + len - 1 - i;
            v = (v << 8) | (b[k] & 0xFF);
        }
        return v;
    }

    public static byte lowByte(short v) { return (byte) (v & 0xFF); }

    public static byte highByte(short v) { return (byte) ((v >> 8) & 0xFF); }

    /** Consecutive pieces of at most size bytes; the last may be shorter. */
    public static List<byte[]> chunk(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            byte[] part = new byte[Math.min(size, data.length - i)];
            System.arraycopy(data, i, part, 0, part.length);
            list.add(part);
        }
        return list;
    }

    public static List<byte[]> splitChunks(byte[] data, int size) { return chunk(data, size); }
}
