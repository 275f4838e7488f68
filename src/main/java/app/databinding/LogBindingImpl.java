/*
 * Concrete binding for the log layout. The static table maps view ids to slots in the array that
 * mapBindings fills, and the private constructor takes the four views from those slots and hands
 * them to the parent class. The layout has no variables or observed fields, so binding work comes
 * down to setting and clearing a dirty flag under the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telvitor.base_lib.widgets.LogView;

public class LogBindingImpl extends LogBinding {
    /**
     * Maps each view id to its slot index in the mapped array; slot 0 is kept for the root layout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final LinearLayout rootLayout;

    static {
        sViewsWithIds.put(2131296643, 1);
        sViewsWithIds.put(2131296509, 2);
        sViewsWithIds.put(2131296589, 3);
        sViewsWithIds.put(2131296371, 4);
    }

    public LogBindingImpl(DataBindingComponent bindingComponent, View view) {
        // Five slots: the root at 0, plus the four ids listed above.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 5, null, sViewsWithIds));
    }

    public void invalidateAll() {
        synchronized (this) {
            // Marks the binding dirty before asking for a rebind, so hasPendingBindings reports
            // true until executeBindings runs.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There is nothing to bind, so executing only clears the pending state.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int i, Object obj, int i2) {
        // No observable fields are tracked, so a change never marks the binding dirty.
        return false;
    }

    private LogBindingImpl(DataBindingComponent bindingComponent, View view, Object[] objArr) {
        // The slot numbers follow the static table: 4 is the button, 2 the edit text, 3 the image
        // view and 1 the log view.
        super(bindingComponent, view, 0, (Button) objArr[4], (EditText) objArr[2], (ImageView) objArr[3], (LogView) objArr[1]);
        // -1 sets every flag bit; invalidateAll below then narrows it to 1 and schedules the first
        // rebind.
        this.mDirtyFlags = -1;
        this.rootLayout = (LinearLayout) objArr[0];
        // Clearing the root's tag and then tagging the view ties this binding to the root view.
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }
}
