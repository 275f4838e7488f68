/*
 * Holds one drawable resource id as a plain int constant, valid only with the matching resource
 * table.
 */
package ble;

public abstract class DrawableIds {
    public static final int iconBluetooth = 2131230845;
}
