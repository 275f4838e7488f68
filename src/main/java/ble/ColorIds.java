/*
 * Holds three color resource ids as plain int constants, valid only with the matching resource
 * table.
 */
package ble;

public abstract class ColorIds {
    public static final int colorBluetoothOff = 2131099686;
    public static final int colorBluetoothOn = 2131100441;
    public static final int colorScanning = 2131100445;
}
