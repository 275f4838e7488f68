/*
 * Gives four layout ids from the imported R: one tab screen and three dialogs.
 */
package ble;

import com.telvitor.ble_datatrans.R;

public abstract class LayoutRes {
    public static final int activityTab = R.layout.activity_tab;
    public static final int dialog_check = R.layout.dialog_check;
    public static final int dialog_input = R.layout.dialog_input;
    public static final int dialog_message = R.layout.dialog_message;
}
