/*
 * Keeps one dirty bit for each of eight observed LiveData fields, numbered 0 to 7. invalidateAll
 * sets every bit, and onFieldChange sets only the bit of the field that changed. executeBindings
 * then registers each dirty field again, reads it and updates its view. The flags start fully set,
 * so the first pass after setViewModel fills every view.
 */
package app.databinding;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.telvitor.ble_datatrans.R;

import databinding.OadActivityBinding;
import viewmodel.OadViewModel;

/**
 * The binding the compiler would generate for oad_activity: it shows the view model's LiveData
 * fields and writes the edited timeout back (two-way).
 */
public class ActivityOadBinding extends OadActivityBinding {
    /**
     * Each view id maps to its slot in the array from mapBindings. Slot 0 is the root, which is
     * why the array holds 14 entries.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.btnStart, 1);
        sViewsWithIds.put(R.id.btnCancel, 2);
        sViewsWithIds.put(R.id.btnBond, 3);
        sViewsWithIds.put(R.id.etResetCmd, 4);
        sViewsWithIds.put(R.id.etTimeout, 5);
        sViewsWithIds.put(R.id.layoutOptions, 6);
        sViewsWithIds.put(R.id.layoutResetCmd, 7);
        sViewsWithIds.put(R.id.logView, 8);
        sViewsWithIds.put(R.id.progressBar, 9);
        sViewsWithIds.put(R.id.tvFilePath, 10);
        sViewsWithIds.put(R.id.tvFileImgType, 11);
        sViewsWithIds.put(R.id.tvTargetImgType, 12);
        sViewsWithIds.put(R.id.tvProgress, 13);
    }

    /**
     * -1 has every bit set, so the first pass binds every field.
     */
    private long mDirtyFlags = -1;

    public ActivityOadBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, null, sViewsWithIds));
    }

    private ActivityOadBinding(DataBindingComponent bindingComponent, View root, Object[] views) {
        // 8 is the number of observed fields used by executeBindings.
        super(bindingComponent, root, 8, views);
        ((View) views[0]).setTag(null);
        setRootTag(root);
        etTimeout.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                OadViewModel vm = mViewModel;
                // Only texts of 1 to 5 characters are passed on: "30000" sets the timeout, while
                // an empty text or "300000" is ignored.
                if (vm != null && s.length() > 0 && s.length() < 6) {
                    vm.getTimeout().setValue(Integer.valueOf(s.toString()));
                }
            }
        });
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = -1;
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
        // No variable ids are handled, so the view model can only be set through setViewModel.
        return false;
    }

    @Override
    public void setViewModel(OadViewModel viewModel) {
        mViewModel = viewModel;
        // A new view model makes every field be registered and read again.
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            // localFieldId is the index given to observe, so only that field's view is refreshed.
            // Returning true asks for a rebind.
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    private Object observe(int localFieldId, LiveData<?> data) {
        updateLiveDataRegistration(localFieldId, data);
        // The observer is registered before reading. A null LiveData gives null, which setText
        // shows as "".
        return data == null ? null : data.getValue();
    }

    private static void setText(TextView view, Object value) {
        String text = value == null ? "" : value.toString();
        // Equal text is not set again. This ends the round trip for etTimeout: typing "30" sets 30
        // in the view model, the rebind produces "30", and the TextWatcher is not triggered again.
        // It also leaves the cursor where it is.
        if (!text.contentEquals(view.getText())) {
            view.setText(text);
        }
    }

    /** Whether the field is dirty; it is then observed again and its view set. */
    private static boolean dirty(long dirtyFlags, int localFieldId) {
        return (dirtyFlags & (1L << localFieldId)) != 0;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are copied and cleared under the lock, so a change arriving during this
            // pass sets bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OadViewModel vm = mViewModel;
        if (vm == null) {
            // Without a view model the cleared flags bind nothing, until setViewModel calls
            // invalidateAll.
            return;
        }
        if (dirty(dirtyFlags, 0)) setText(tvFilePath, observe(0, vm.getFilePath()));
        if (dirty(dirtyFlags, 1)) setText(tvFileImgType, observe(1, vm.getFileImgType()));
        if (dirty(dirtyFlags, 2)) setText(tvTargetImgType, observe(2, vm.getTargetImgType()));
        if (dirty(dirtyFlags, 3)) setText(etResetCmd, observe(3, vm.getResetCmd()));
        if (dirty(dirtyFlags, 4)) setText(etTimeout, observe(4, vm.getTimeout()));
        if (dirty(dirtyFlags, 5)) {
            Integer progress = (Integer) observe(5, vm.getProgress());
            // A null progress is shown as 0.
            progressBar.setProgress(progress == null ? 0 : progress);
        }
        if (dirty(dirtyFlags, 6)) setText(tvProgress, observe(6, vm.getProgressText()));
        if (dirty(dirtyFlags, 7)) {
            Boolean writing = (Boolean) observe(7, vm.getWriting());
            // A null writing value counts as false and shows the start label.
            btnStart.setText(Boolean.TRUE.equals(writing) ? R.string.oad_stop : R.string.oad_start);
        }
    }
}
