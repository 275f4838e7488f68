/*
 * Shows a title-less dialog with a message, a labelled checkbox and two buttons, and reports
 * button presses to a CheckDialogListener. The chained setters only store values, and onCreate
 * reads them once to fill the layout, so they must be set before the dialog is first shown. Every
 * click dismisses the dialog before any listener call.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import ble.IdRes;
import ble.LayoutRes;

public class CheckDialog extends Dialog implements View.OnClickListener {
    private CheckBox checkBox;
    private CheckDialogListener listener;
    /**
     * Despite its name, this flag only decides whether the checkbox is visible (see onCreate);
     * this class never sets the box's checked state.
     */
    private boolean checkedByDefault = true;
    private String message;
    private String checkLabel;

    public CheckDialog(Context context) {
        super(context);
    }

    public CheckDialog setCheckLabel(String label) {
        this.checkLabel = label;
        return this;
    }

    public CheckDialog setMessageRes(int messageRes) {
        // Resolves the string at call time through the dialog's context; an unknown id makes
        // getString throw Resources.NotFoundException.
        this.message = this.getContext().getString(messageRes);
        return this;
    }

    public CheckDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CheckDialog setListener(CheckDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public CheckDialog setCheckedByDefault(boolean checkedByDefault) {
        this.checkedByDefault = checkedByDefault;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means the dialog closes on every click, even with no listener set, and
        // listener callbacks run after it is already dismissed.
        this.dismiss();
        if (v.getId() == IdRes.btn_ok) {
            if (listener != null) {
                listener.onCancel(this);
            }
        } else if (v.getId() == IdRes.btn_cancel) {
            // The callback fires only while the checkbox is visible, so with
            // setCheckedByDefault(false) this button just closes the dialog.
            if (this.checkBox.getVisibility() == View.VISIBLE && listener != null) {
                listener.onConfirm(this, !checkBox.isChecked());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_check);

        // checkBox stays null until onCreate; onClick reads it, which works because clicks can
        // only arrive after the listeners below are registered.
        this.checkBox = (CheckBox) findViewById(IdRes.check_box);

        findViewById(IdRes.btn_ok).setOnClickListener(this);
        findViewById(IdRes.btn_cancel).setOnClickListener(this);
        ((TextView) findViewById(IdRes.tv_title)).setText(message);
        ((TextView) findViewById(IdRes.tv_label)).setText(checkLabel);
        // GONE rather than INVISIBLE, so a hidden checkbox takes no space in the layout.
        checkBox.setVisibility(checkedByDefault ? View.VISIBLE : View.GONE);
    }

    public interface CheckDialogListener {
        void onConfirm(CheckDialog dialog, boolean data);

        void onCancel(CheckDialog dialog);
    }

}
