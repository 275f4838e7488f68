/*
 * Translates a numeric GATT or connection status into a readable label for logs or messages, using
 * a fixed lookup table filled once when the class loads.
 */
package app.gatt;

import android.util.SparseArray;

public abstract class GattStatus {

    private static final SparseArray STATUS_MESSAGES = new SparseArray<>();

    static {
        STATUS_MESSAGES.put(0, "GATT_SUCCESS");
        STATUS_MESSAGES.put(4, "GATT_INVALID_PDU");
        STATUS_MESSAGES.put(8, "connection timeout");
        STATUS_MESSAGES.put(19, "connection terminate by peer user");
        STATUS_MESSAGES.put(22, "connection terminated by local host");
        STATUS_MESSAGES.put(34, "connection fail for LMP response timeout");
        STATUS_MESSAGES.put(62, "connection fail to establish");
        STATUS_MESSAGES.put(128, "GATT_NO_RESOURCES");
        STATUS_MESSAGES.put(129, "GATT_INTERNAL_ERROR");
        STATUS_MESSAGES.put(133, "GATT_ERROR");
        STATUS_MESSAGES.put(256, "connection cancelled");
    }

    public static String describeStatus(int status) {
        // Codes missing from the table fall back to a label carrying the raw number, e.g. 7 gives
        // "Unknown Status: 7", so the result is never null.
        return (String) STATUS_MESSAGES.get(status, "Unknown Status: " + status);
    }
}
