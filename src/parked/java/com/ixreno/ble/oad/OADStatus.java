/*
 * Maps numeric OAD result codes to readable messages, with a fallback text for codes that are not
 * in the table.
 */
package com.ixreno.ble.oad;

import android.util.SparseArray;

public class OADStatus {
    public static final int SUCCESS = 0;
    public static final int CRC_ERR = 1;
    public static final int FLASH_ERR = 2;
    public static final int BUFFER_OFL = 3;

    /**
     * Keys match the four public constants; the table is filled once, when the class loads.
     */
    private static final SparseArray<String> messages;

    static {
        messages = new SparseArray<>();
        messages.put(0, "OAD succeeded");
        messages.put(1, "The downloaded image\u2019s CRC doesn\u2019t match the one expected from the metadata.");
        messages.put(2, "The external flash cannot be opened.");
        messages.put(3, "The block number of the received packet doesn\u2019t match the one requested. An overflow has occurred.");
    }

    public static String getMessage(int code){
        // indexOfKey is checked first so that an absent code such as 7 gives "Unknown OAD Status:
        // 7" rather than null.
        if(messages.indexOfKey(code) >= 0)
            return messages.get(code);

        return "Unknown OAD Status: " + code;
    }
}
