package ble;

public abstract class RawIds {
    /**
     * Raw resource id held as a plain int. It is valid only with the matching resource table.
     */
    public static final int rawResource = 2131623950;
}
