package ble;

public abstract class StyleIds {
    /**
     * Resource id of the hex keyboard's layout (xml/style_dialog) held as a plain int. It is valid
     * only with the matching resource table.
     */
    public static final int styleDialog = 2132017153;
}
