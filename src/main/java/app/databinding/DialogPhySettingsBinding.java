/*
 * Passes the three mapped views to DialogPhyPickerBinding's fields and observes nothing. A single
 * dirty bit is set by invalidateAll and cleared by executeBindings, so the only effect of binding
 * is to clear the pending state.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;

import com.telvitor.ble_datatrans.R;

/**
 * The binding the compiler would generate for dialog_phy_picker: views only, no expressions.
 */
public class DialogPhySettingsBinding extends DialogPhyPickerBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The slots are 1 to 3 because slot 0 is the root, which is why the array at the
        // constructor has 4 entries.
        sViewsWithIds.put(R.id.radioGroup, 1);
        sViewsWithIds.put(R.id.confirmButton, 2);
        sViewsWithIds.put(R.id.cancelButton, 3);
    }

    private long mDirtyFlags;

    public DialogPhySettingsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private DialogPhySettingsBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        // Zero local fields, so no observable is ever registered.
        super(bindingComponent, root, 0, (RadioGroup) views[1], (Button) views[2], (Button) views[3]);
        ((View) views[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The single bit keeps hasPendingBindings true until the next pass clears it.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
