/*
 * Drives an on-screen hex keypad for one EditText. The constructor binds a keyboard layout to the
 * activity's KeyboardView and stops the system soft keyboard from opening for the field. Each key
 * press then does one of three things: it inserts a hex character at the cursor, deletes the
 * character before it, or, on the done key, hands the whole text to the OnSubmitListener. Input
 * stops at maxLength characters, and the error reports the limit in bytes.
 */
package app.update;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import ble.IdRes;
import ble.StringIds;
import ble.StyleIds;

import java.lang.reflect.Method;

/**
 * @d Input for HEX
 *
 **/
public class HexKeyboard {

    // Key codes of the keyboard layout
    private static final int KEYCODE_DELETE = 15;
    private static final int KEYCODE_DONE = 17;

    /**
     * Indexed directly by key code, so code 6 inserts '7' and code 16 inserts '0'; codes 15 and 17
     * are handled before this lookup.
     */
    private static final Character[] keys = {
            'D', 'E', 'F',
            'A', 'B', 'C',
            '7', '8', '9',
            '4', '5', '6',
            '1', '2', '3',
            '\u001f', '0', '\u001f'
    };

    private EditText editText;
    private KeyboardView keyboardView;
    private OnSubmitListener listener;
    private int maxLength;
    private boolean keyboardVisible = false;

    public HexKeyboard(Activity activity, EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
        keyboardView = activity.findViewById(IdRes.keyboard_view);

        Keyboard keyboard = new Keyboard(activity, StyleIds.styleDialog);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        // keyListener is a field initializer, so it is already set when the constructor body
        // reaches this call.
        keyboardView.setOnKeyboardActionListener(keyListener);

        disableSoftInput(activity, editText);
    }

    private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // The field is read on every key, so after setEditText the keys go to the new field.
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();

            if (primaryCode == KEYCODE_DONE) {

                if (listener != null) {
                    listener.onSubmit(editText.getText().toString());
                }
            } else if (primaryCode == KEYCODE_DELETE) {

                if (editable != null && editable.length() > 0) {
                    if (start > 0) {
                        // With the cursor at position 0 there is nothing before it, so nothing is
                        // deleted.
                        editable.delete(start - 1, start);
                    }
                }
            } else if (editable.length() >= maxLength) {
                // The limit counts characters but is reported in bytes: a maxLength of 40 shows
                // 20.
                editText.setError(editText.getContext().getResources()
                        .getString(StringIds.maxLengthExceeded, maxLength / 2));
            } else {
                editable.insert(start, Character.toString(keys[primaryCode]));
            }
        }

        @Override
        public void onPress(int primaryCode) {
            // Nothing
        }

        @Override
        public void onRelease(int primaryCode) {
            // Nothing
        }

        @Override
        public void onText(CharSequence text) {
            // Nothing
        }

        @Override
        public void swipeLeft() {
            // Nothing
        }

        @Override
        public void swipeRight() {
            // Nothing
        }

        @Override
        public void swipeDown() {
            // Nothing
        }

        @Override
        public void swipeUp() {
            // Nothing
        }
    };

    public void disableSoftInput(Activity activity, EditText editText) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            Class<EditText> cls = EditText.class;
            Method setSoftInputShownOnFocus;
            // Looked up by reflection; if the lookup or call fails, the exception is only printed
            // and construction continues.
            setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
            setSoftInputShownOnFocus.setAccessible(false);
            setSoftInputShownOnFocus.invoke(editText, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnSubmitListener {
        void onSubmit(String text);
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    public void showKeyboard() {
        int visibility = keyboardView.getVisibility();

        // Only a hidden view is made visible; a visible one is left unchanged.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardVisible = true;
        }
    }
}
