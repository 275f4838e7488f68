/*
 * Gives three dialog string ids from the imported R: two button labels and a permission message.
 */
package ble;

import com.telvitor.ble_datatrans.R;

public abstract class DialogIds {
    public static final int negativeLabel = R.string.dialog_negative;
    public static final int positiveLabel = R.string.dialog_positive;
    public static final int permissionMessage = R.string.dialog_permission_message;
}
