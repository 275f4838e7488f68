package ble;

public abstract class StringIds {
    /**
     * String resource ids held as plain ints. They are valid only with the matching resource
     * table.
     */
    public static final int labelScanStart = 2131689489;
    public static final int labelScanStop = 2131689513;
}
