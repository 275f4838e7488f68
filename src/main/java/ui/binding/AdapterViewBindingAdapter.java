/*
 * Data-binding helpers for AdapterView selection. setSelectedPosition applies a position only when
 * it differs, and bindOnItemSelected attaches a listener that reports any selection change back
 * through an InverseBindingListener. The two marker interfaces have no members; their values are
 * only checked for null.
 */
package ui.binding;

import android.view.View;
import android.widget.AdapterView;

import androidx.databinding.InverseBindingListener;

@SuppressWarnings({"ConstantConditions"})
public abstract class AdapterViewBindingAdapter {

    public interface SelectedValueAttribute {

    }

    public interface SelectedValueInverseAttribute {

    }

    // Skipping an equal position means an unchanged value makes no setSelection call.
    public static void setSelectedPosition(AdapterView view, int position) {
        if (view.getSelectedItemPosition() != position) {
            view.setSelection(position);
        }
    }

    // Keeps only the InverseBindingListener. The two attribute arguments are accepted and not
    // stored.
    public static class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private final InverseBindingListener listener;

        public ItemSelectedListener(
                SelectedValueAttribute attrChange,
                SelectedValueInverseAttribute attrInverse,
                InverseBindingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
            if(listener != null) {
                listener.onChange();
            }
        }

        /**
         * Clearing the selection is reported too, so the bound value is read again in that case as
         * well.
         */
        @Override
        public void onNothingSelected(AdapterView parent) {
            if(listener != null) {
                listener.onChange();
            }
        }
    }

    public static void bindOnItemSelected(
            AdapterView view,
            SelectedValueAttribute attrChange,
            SelectedValueInverseAttribute attrInverse,
            InverseBindingListener listener) {
        // The listener is removed only when all three arguments are null; otherwise a new wrapper
        // replaces any existing one.
        if (attrChange == null && attrInverse == null && listener == null) {
            view.setOnItemSelectedListener(null);
        } else {
            view.setOnItemSelectedListener(
                new ItemSelectedListener(attrChange, attrInverse, listener));
        }
    }
}
