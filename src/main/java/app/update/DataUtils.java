package app.update;

import java.text.NumberFormat;
import java.util.Arrays;

/**
 * @d Data utils class.
 *
 **/
public abstract class DataUtils {


    /**
     * @f formatSize - Formats the size for the input interpreting in Bytes, KB, MB etc.
     * @param size long
     * @return String
     **/
    public static String formatSize(long size) {
        // Thresholds are powers of 1024: 1536 gives "1.5KB" and 1048576 gives "1MB".
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1048576) {
            return formatNumber((double) size / 1024, 2) + "KB";
        }
        if (size < 1073741824) {
            return formatNumber((double) size / 1048576, 2) + "MB";
        }
        return formatNumber(size / Math.pow(1024, 3), 2) + "GB";
    }

    /**
     * @f formatNumber - Converts input to a number with max decimals.
     * @param number double
     * @param maxDecimals Int
     * @return String
     **/
    public static String formatNumber(double number, int maxDecimals) {
        // Uses the default locale, so separators vary by device: 1234.5 may print as "1,234.5" or
        // "1.234,5".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(maxDecimals);
        return nf.format(number);
    }


    public static byte[] intToBytes( int value) {
        byte[] bytes = new byte[4];

        // 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        for (int i = 0; i < bytes.length; ++i) {
            // Uses little endian
            bytes[i] = (byte) (value >> 8 * i & 0xFF);
        }

        return bytes;
    }

    // Internal
    private static int bytesToInt( byte[] bytes) {
        int value = 0;

        for (int i = 0; i < bytes.length; ++i) {
            // The & 0xFF stops bytes of 0x80 and above from sign-extending. Java masks int shift
            // counts to 5 bits, so a fifth byte shifts by 0 and adds into the low bits.
            value += (bytes[i] & 0xFF) << 8 * i;
        }

        return value;
    }

    public static int readInt( byte[] data, int start, int end) {
        // end is exclusive. An end past data.length pads with zero bytes; a start past it, or a
        // start after end, throws.
        return bytesToInt(Arrays.copyOfRange(data, start, end));
    }

    // Internal
    private static long bytesToLong( byte[] bytes) {
        long value = 0;

        for (int i = 0; i < bytes.length; ++i) {
            // The cast happens before the shift so bytes 4 to 7 reach the high 32 bits.
            value += (long) (bytes[i] & 0xFF) << 8 * i;
        }

        return value;
    }

    public static long readLong( byte[] data, int start, int end) {
        return bytesToLong(Arrays.copyOfRange(data, start, end));
    }


}
