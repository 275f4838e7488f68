package ble;

import com.telvitor.ble_datatrans.R;

public abstract class StringIds {
    /**
     * Drawable ids: the tab background BaseTabActivity sets. Their first-build values had a type
     * code taken by another type here, so they point at R.
     */
    public static final int labelScanStart = R.drawable.label_scan_start;
    public static final int labelScanStop = R.drawable.label_scan_stop;
    /** The limit message of HexInputWatcher and HexKeyboard. */
    public static final int maxLengthExceeded = R.string.max_length_exceeded;
}
