/*
 * Gives view ids of the imported R under their resource names. app.res.IdRes reads its own
 * package's R instead, so a shared name such as tv_message may differ in value.
 */
package ble;

import com.telvitor.ble_datatrans.R;

public abstract class IdRes {
    public static final int animTips = R.id.animTips;
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int btn_ok = R.id.btn_ok;
    public static final int check_box = R.id.check_box;
    public static final int et_input = R.id.et_input;
    public static final int keyboard_view = R.id.keyboard_view;
    public static final int tabContent = R.id.tabContent;
    public static final int tabHost = R.id.tabHost;
    public static final int tv_label = R.id.tv_label;
    public static final int tv_message = R.id.tv_message;
    public static final int tv_title = R.id.tv_title;
}
