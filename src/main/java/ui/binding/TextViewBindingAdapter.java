package ui.binding;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.ListenerUtil;
import androidx.databinding.library.baseAdapters.R;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public abstract class TextViewBindingAdapter {

    public static String getTextString(TextView view) {
        return view.getText().toString();
    }

    public interface TextValueAttribute {

    }

    public interface TextInverseAttribute {

    }

    public interface TextAttributeChanged {

    }

    /**
     * Sets the text if it differs from the current text.
     * 
     * @param textView
     *            The TextView whose text is being set.
     * @param value
     *            The new text value
     */
    public static void setTextIfChanged(TextView textView, CharSequence value) {
        final CharSequence oldValue = textView.getText();
        // The same object, or null written over empty text, needs no update. oldValue is used
        // without a null check, so getText must not return null.
        if (value == oldValue || (value == null && oldValue.length() == 0)) {
            return;
        }
        // Spanned values are compared with their own equals. Other values are compared character
        // by character, so a String and an Editable holding the same characters count as equal.
        if (value instanceof Spanned) {
            if (value.equals(oldValue)) {
                return;
            }
        } else if (!textDiffers(value, oldValue)) {
            return;
        }
        textView.setText(value);
    }

    // True when exactly one side is null or any character differs. Two nulls count as equal.
    private static boolean textDiffers(CharSequence s1, CharSequence s2) {
        if ((s1 == null) != (s2 == null)) {
            return true;
        } else if (s1 == null) {
            return false;
        }
        final int length1 = s1.length();
        if (length1 != s2.length()) {
            return true;
        }
        for (int i = 0; i < length1; ++i) {
            if (s1.charAt(i) != s2.charAt(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the TextWatcher tracked on the view with one that notifies the
     * inverse binding listener on text changes, or with none when nothing is
     * bound.
     * 
     * @param textView
     *            The TextView that is being watched.
     * @param textAttrChanged
     *            Only checked for null.
     * @param textValue
     *            Only checked for null.
     * @param textInverseValue
     *            Only checked for null.
     * @param textInverseBindingListener
     *            The listener to be notified when the text changes.
     */
    public static void bindTextWatcher(TextView textView,
            final TextAttributeChanged textAttrChanged,
            final TextValueAttribute textValue,
            final TextInverseAttribute textInverseValue,
            final InverseBindingListener textInverseBindingListener) {
        TextWatcher newValue = null;
        if (textAttrChanged != null || textInverseValue != null
                || textValue != null
                || textInverseBindingListener != null) {
            // only create the TextWatcher and listeners if there is a binding
            // expression evaluated on text change
            newValue = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count,
                        int after) {
                }

                // Only onTextChanged notifies the listener; the before and after hooks stay empty.
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before,
                        int count) {
                    if (textInverseBindingListener != null) {
                        textInverseBindingListener.onChange();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
        }
        // The watcher returned by trackListener is treated as the previous one and detached before
        // the new one is added, so each call leaves at most one watcher from here on the view.
        TextWatcher oldValue = ListenerUtil.trackListener(textView,
                newValue, R.id.textWatcher);
        if (oldValue != null) {
            textView.removeTextChangedListener(oldValue);
        }
        if (newValue != null) {
            textView.addTextChangedListener(newValue);
        }
    }

}
