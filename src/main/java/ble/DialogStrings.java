/*
 * Gives the permission title and the location and rationale message string ids of the imported R.
 */
package ble;

import com.telvitor.ble_datatrans.R;

public abstract class DialogStrings {
    public static final int permissionTitle = R.string.dialog_permission_title;
    public static final int locationMessage = R.string.dialog_location_message;
    public static final int rationaleMessage = R.string.dialog_rationale_message;
}
