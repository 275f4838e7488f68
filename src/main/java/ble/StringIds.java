package ble;

import com.telvitor.ble_datatrans.R;

public abstract class StringIds {
    /**
     * Resource ids; the literals (0x7f0f....) came from another build's table and are mended to
     * R where used. labelScanStart is the tab background (a mipmap there).
     */
    public static final int labelScanStart = R.mipmap.tab_indicator_holo;
    public static final int labelScanStop = 2131689513;
    public static final int maxLengthExceeded = R.string.max_length_exceeded;
}
