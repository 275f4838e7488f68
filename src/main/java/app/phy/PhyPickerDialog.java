/*
 * Shows a radio-button dialog for picking one Phy value, preselects the value passed in, and hands
 * the chosen value to a callback on confirm. The layout is inflated through data binding in
 * onCreate, which also wires both buttons. Confirming dismisses first and then maps the checked
 * radio id back to a Phy. Cancelling only dismisses, so the callback does not run for it.
 */
package app.phy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;

import kotlin.NoWhenBranchMatchedException;

import app.databinding.DialogPhyPickerBinding;

import app.util.DisplayUtils;

import com.telvitor.ble_datatrans.R;

import kotlin.jvm.functions.Function1;

public final class PhyPickerDialog extends Dialog {

    private DialogPhyPickerBinding binding;
    private final Phy phy;
    /**
     * Called once per confirm; it may receive null when no radio button is checked.
     */
    private final Function1<? super Phy, ?> onOkClick;

    public PhyPickerDialog(Context context, Phy phy, Function1<? super Phy, ?> onOkClick) {
        super(context);
        this.phy = phy;
        this.onOkClick = onOkClick;
    }

    private static final void onConfirmClick(PhyPickerDialog dialog, DialogPhyPickerBinding dialogBinding, View view) {
        dialog.dismiss();
        Phy phy;
        switch (dialogBinding.radioGroup.getCheckedRadioButtonId()) {
            case R.id.phy1M:
                phy = Phy.PHY_1M;
                break;
            case R.id.phy2M:
                phy = Phy.PHY_2M;
                break;
            case R.id.phy500k:
                phy = Phy.PHY_500K;
                break;
            case R.id.phy125k:
                phy = Phy.PHY_125K;
                break;
            // getCheckedRadioButtonId returns -1 when nothing is checked, which lands here, so the
            // callback must accept null.
            default:
                phy = null;
                break;
        }
        dialog.onOkClick.invoke(phy);
    }

    private static final void onCancelClick(PhyPickerDialog dialog, View view) {
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DialogPhyPickerBinding inflated = (DialogPhyPickerBinding) DataBindingUtil.inflate(this.getLayoutInflater(), R.layout.dialog_phy_picker, null, false);
        this.binding = inflated;
        DialogPhyPickerBinding dialogBinding = this.binding;
        if (dialogBinding != null) {
            this.setContentView(dialogBinding.getRoot());
            // With a null initial value no button is preselected, and confirming without choosing
            // one passes null to the callback.
            if (this.phy != null) {
                switch (phy) {
                    case PHY_1M:
                        dialogBinding.radioGroup.check(R.id.phy1M);
                        break;
                    case PHY_2M:
                        dialogBinding.radioGroup.check(R.id.phy2M);
                        break;
                    case PHY_500K:
                        dialogBinding.radioGroup.check(R.id.phy500k);
                        break;
                    case PHY_125K:
                        dialogBinding.radioGroup.check(R.id.phy125k);
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            }

            // Listeners are set only when inflation succeeded; the lambdas capture this local
            // binding rather than reading the field.
            dialogBinding.confirmButton.setOnClickListener(v -> onConfirmClick(this, dialogBinding, v));
            dialogBinding.cancelButton.setOnClickListener(v -> onCancelClick(this, v));
        }

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                // Sets the width to 90% of the screen width, e.g. 1080 px becomes 972, by editing
                // the window's existing attribute object in place.
                params.width = (int) (DisplayUtils.getScreenWidth(getContext()) * 0.9);
            }
        }
    }
}
