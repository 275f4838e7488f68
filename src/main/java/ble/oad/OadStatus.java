/*
 * Maps OAD status codes 0x00 to 0x10 to fixed English messages in a static SparseArray filled once
 * when the class loads, and getMessage looks a code up with a fallback for codes not in the table.
 */
package ble.oad;

import android.util.SparseArray;

public abstract class OadStatus {
    /**
     * Raw SparseArray, so values come back as Object and getMessage casts them to String.
     */
    private static final SparseArray messages = new SparseArray();

    static {
        messages.put(0x00, "OAD succeeded");
        messages.put(0x01, "The downloaded image’s CRC doesn’t match the one expected " +
                "from the image header");
        messages.put(0x02, "Flash function failure such as flashOpen/flashRead/flash write/flash " +
                "erase");
        messages.put(0x03, "The block number of the received packet doesn’t match the one " +
                "requested, an overflow has occurred.");
        messages.put(0x04, "OAD start command received, while OAD is already is progress");
        messages.put(0x05, "OAD data block received with OAD start process");
        messages.put(0x06, "OAD enable command received without complete OAD image download");
        messages.put(0x07, "Memory allocation fails/ used only for backward compatibility");
        messages.put(0x08, "Image is too big");
        messages.put(0x09, "Stack and flash boundary mismatch, program entry mismatch");
        messages.put(0x0A, "Invalid image ID received");
        messages.put(0x0B, "BIM/image header/firmware version mismatch");
        messages.put(0x0C, "Start OAD process / Image Identify message/image payload " +
                "authentication/validation fail");
        messages.put(0x0D, "Data length extension or OAD control point characteristic not " +
                "supported");
        messages.put(0x0E, "OAD image payload download complete");
        messages.put(0x0F, "Internal (target side) error code used to halt the process if a " +
                "CCCD has not been enabled");
        messages.put(0x10, "OAD Image ID has been tried too many times and has timed out. " +
                "Device will disconnect.");
    }

    public static String getMessage(int status) {
        // indexOfKey is negative for an absent key: getMessage(0x0E) gives the download-complete
        // text, getMessage(32) gives "Unknown OAD Status: 32". A byte status of 0x80 or above
        // arrives as a negative int and always falls back.
        return messages.indexOfKey(status) < 0 ?
                "Unknown OAD Status: " + status :
                (String) messages.get(status);
    }
}
