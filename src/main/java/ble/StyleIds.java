package ble;

public abstract class StyleIds {
    /**
     * Style resource id held as a plain int. It is valid only with the matching resource table.
     */
    public static final int styleDialog = 2132017153;
}
