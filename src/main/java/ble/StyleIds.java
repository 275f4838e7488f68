package ble;

import com.telvitor.ble_datatrans.R;

public abstract class StyleIds {
    /**
     * The hex keyboard's layout (HexKeyboard); the literal 0x7f140001 came from another build's
     * table and is mended to R.
     */
    public static final int styleDialog = R.xml.hex_keyboard;
}
