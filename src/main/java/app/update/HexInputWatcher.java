/*
 * Filters and limits the text of an EditText as it changes. In hex mode only 0-9 and A-F remain,
 * with lower-case letters upper-cased; in ASCII mode characters above 127 are dropped. Filtered
 * text within maxLength characters updates the counter view, which in hex mode shows bytes at two
 * digits each. Longer text is cut back to maxLength and the field shows an error. Edits made in
 * afterTextChanged run this watcher again.
 */
package app.update;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import ble.StringIds;

/**
 * @d Hex input watcher.
 *
 **/
public class HexInputWatcher implements TextWatcher {
    private static final int HEX_MODE = 0;
    private static final int ASCII_MODE = 1;

    private Context context;
    private EditText editText;
    private TextView counterView;
    private int mode = HEX_MODE;
    private int maxLength = 40;
    private int acceptedLength;

    public HexInputWatcher() {
    }

    public HexInputWatcher(Context context, EditText editText, int mode, int maxLength, TextView counterView) {
        this.context = context;
        this.editText = editText;
        this.mode = mode;
        this.maxLength = maxLength;
        this.counterView = counterView;
    }

    /**
     * @f filterInput - filters the input characters
     * @param s Editable
     * @r Unit
     **/
    private void filterInput(Editable s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (mode) {
                case ASCII_MODE:
                    if (c > 127) {
                        s.delete(i, i + 1);
                        // Stepping back re-checks index i, which now holds the character that
                        // followed the deleted one.
                        i--;
                    }
                    break;
                case HEX_MODE:
                    if ((c >= '0' && c <= '9')
                            || (c >= 'A' && c <= 'F')) {
                        // Valid character
                    } else if (c >= 'a' && c <= 'f') {
                        // To upper
                        c = Character.toUpperCase(c);
                        s.replace(i, i + 1, String.valueOf(c));
                    } else {
                        // Invalid character
                        s.delete(i, i + 1);
                        i--;
                    }
                    break;
            }
        }
    }

    // Line returns count as two characters.
    private int countChars( Editable s) {
        // For "ab\r\ncd" the text becomes "ab\ncd", five characters, and the newline adds one for
        // a count of 6.
        String msg = s.toString()
            .replaceAll("\r\n", "\n");
        int count = msg.length();

        for (int i = 0; i < msg.length(); ++i) {
            if (msg.charAt(i) == '\n') {
                ++count;
            }
        }

        return count;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing
    }

    @Override
    public void onTextChanged( CharSequence s, int arg1, int arg2, int arg3) {
        // Nothing
    }

    @Override
    public void afterTextChanged( Editable s) {
        filterInput(s);
        int len = s.length();

        if (len <= maxLength) {
            if (mode == HEX_MODE) {
                int count = len;
                // Rounds up to whole bytes: five hex digits give 5 / 2 = 2, then the odd count
                // adds one for 3.
                len /= 2;

                if (count % 2 == 1) {
                    ++len;
                }
            }

            if (counterView != null) {
                counterView.setText(String.valueOf(len));
            }
            acceptedLength = len;
        } else {
            if (acceptedLength == maxLength) {
                // Deleting the excess re-enters this method with the text at maxLength, and that
                // pass updates the counter.
                s.delete(maxLength, len);
            } else {
                s.delete(maxLength, len);

                // Drops a trailing carriage return so the cut does not leave half of a "\r\n"
                // pair.
                if (s.charAt(s.length() - 1) == '\r') {
                    s.delete(s.length() - 1, s.length());
                }
                acceptedLength = countChars(s);
            }

            if (editText != null && context != null) {
                int maxCount = maxLength;
                if (mode == HEX_MODE) {
                    // In hex mode the limit is reported in bytes, so a maxLength of 40 shows 20.
                    maxCount /= 2;
                }
                editText.setError(context.getResources()
                    .getString(StringIds.maxLengthExceeded, maxCount));
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public void setCounterView( TextView counterView) {
        this.counterView = counterView;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
