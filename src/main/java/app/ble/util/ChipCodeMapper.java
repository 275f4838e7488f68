/*
 * Translates a command index into a chip code and back, using one of two fixed tables chosen by
 * device model. CC2640 uses secondaryCodes, and every other model uses primaryCodes. toCode is a
 * direct lookup, and toIndex is a linear reverse search over the same table. Within each table all
 * values are distinct, which lets toIndex(toCode(x)) return x for every key.
 */
package app.ble.util;

import android.util.SparseIntArray;

import ble.DeviceModel;

public abstract class ChipCodeMapper {

    // Used for every model except CC2640
    private static final SparseIntArray primaryCodes = new SparseIntArray();
    static {
        primaryCodes.put(0, 2);
        primaryCodes.put(1, 4);
        primaryCodes.put(2, 6);
        primaryCodes.put(3, 7);
        primaryCodes.put(4, 9);
        primaryCodes.put(5, 0);
        primaryCodes.put(6, 1);
        primaryCodes.put(7, 3);
        primaryCodes.put(8, 5);
        primaryCodes.put(9, 8);
        primaryCodes.put(10, 10);
    }

    // Used for CC2640
    private static final SparseIntArray secondaryCodes = new SparseIntArray();
    static {
        secondaryCodes.put(0, 10);
        secondaryCodes.put(1, 12);
        secondaryCodes.put(2, 13);
        secondaryCodes.put(3, 14);
        secondaryCodes.put(4, 15);
        secondaryCodes.put(5, 11);
        secondaryCodes.put(6, 16);
        secondaryCodes.put(7, 17);
        secondaryCodes.put(8, 18);
        secondaryCodes.put(9, 0);
        secondaryCodes.put(10, 1);
        secondaryCodes.put(11, 2);
        secondaryCodes.put(12, 3);
        secondaryCodes.put(13, 4);
        secondaryCodes.put(14, 5);
        secondaryCodes.put(15, 6);
        secondaryCodes.put(16, 7);
        secondaryCodes.put(17, 8);
        secondaryCodes.put(18, 9);
    }

    /**
     * True only when every byte equals 0xFF; an empty array also gives true because the loop never
     * runs.
     */
    public static boolean isAllOnes(byte[] value) {
        boolean allOnes = true;
        for (byte b : value)
            if (b != (byte) 0xFF)
                allOnes = false;
        return allOnes;
    }

    public static int toCode(DeviceModel model, int command) {
        switch (model) {
            case CC2640:
                // A command that is not a key, such as 19 here, yields SparseIntArray's default of
                // 0.
                return secondaryCodes.get(command);
        }
        // Example: command 3 maps to 7; command 11 is not a key and returns 0.
        return primaryCodes.get(command);
    }

    public static int toIndex(DeviceModel model, int chipCode) {
        if (model == DeviceModel.CC2640) {
            // Example: chip code 0 on CC2640 is found at key 9.
            for (int i = 0; i < secondaryCodes.size(); i++)
                if (secondaryCodes.get(secondaryCodes.keyAt(i)) == chipCode)
                    return secondaryCodes.keyAt(i);
        } else {
            for (int i = 0; i < primaryCodes.size(); i++)
                if (primaryCodes.get(primaryCodes.keyAt(i)) == chipCode)
                    return primaryCodes.keyAt(i);
        }
        // Reached when no value matches, for example chip code 11 on a non-CC2640 model. The
        // result is 0, the same as a real match at index 0.
        return 0;
    }

}
