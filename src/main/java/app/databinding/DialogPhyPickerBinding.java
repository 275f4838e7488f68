package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.databinding.ViewDataBinding;

/**
 * Binding of the layout dialog_phy_picker (written by hand). The concrete class is
 * DialogPhySettingsBinding, which the data-binding mapper creates.
 */
public abstract class DialogPhyPickerBinding extends ViewDataBinding {
    public final RadioGroup radioGroup;
    public final Button confirmButton;
    public final Button cancelButton;

    protected DialogPhyPickerBinding(Object component, View root, int localFieldCount,
                                     RadioGroup radioGroup, Button confirmButton, Button cancelButton) {
        super(component, root, localFieldCount);
        this.radioGroup = radioGroup;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
    }
}
