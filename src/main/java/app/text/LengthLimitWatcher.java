/*
 * Watches an EditText and, after every edit, deletes characters above 127 and then caps the
 * length. Text made only of hex digits may hold twice maxLength characters; other text may hold
 * maxLength. Within the cap, the optional counter view shows the length, or for hex the byte count
 * with halves rounded up. Over the cap, the excess is cut and lastLength records what remains.
 */
package app.text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class LengthLimitWatcher implements TextWatcher {
    private Context context;
    private EditText editText;
    private TextView counterView;
    private int lastLength;
    private int maxLength = 20;

    public LengthLimitWatcher(Context context, EditText editText, TextView counterView) {
        this.context = context;
        this.editText = editText;
        this.counterView = counterView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * Filter non ASCII characters
     */
    private void stripNonAscii(Editable s) {
        // After a deletion the next character shifts into index i, so --i makes the loop check
        // that position again.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c > 127) {
                s.delete(i, i + 1);
                --i;
            }
        }
    }

    /**
     * Folds CRLF to LF, then adds one for each newline, so "a\r\nb" becomes "a\nb" and counts as
     * 4.
     */
    private int countWithNewlines(Editable s) {
        // <Return> key to newline, counted as two char
        String string = s.toString().replaceAll("\r\n", "\n");
        int cnt = string.length();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '\n') {
                ++cnt;
            }
        }
        return cnt;
    }

    /**
     * True only if every character is 0-9, A-F or a-f. An empty Editable counts as hex, giving a
     * limit of maxLength * 2 and a count of 0.
     */
    private boolean isHexText(Editable s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 0x30 && c <= 0x39)
                    || (c >= 0x41 && c <= 0x46)
                    || (c >= 0x61 && c <= 0x66))) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void afterTextChanged(Editable s) {
        stripNonAscii(s);
        int len = s.length();
        int limit;
        int cnt;
        boolean isHexText = isHexText(s);
        if (isHexText) {
            // Hex text takes two characters per byte
            limit = maxLength * 2;
            // Rounds up, so 5 hex characters count as 3 bytes.
            cnt = len % 2 == 1 ? len / 2 + 1 : len / 2;
        } else {
            limit = maxLength;
            cnt = len;
        }
        if (len <= limit) {
            if (counterView != null) {
                counterView.setText(String.valueOf(cnt));
            }
            lastLength = len;
        } else {
            // If the last accepted length already equals the limit, only the excess is cut, and
            // lastLength and the counter stay as they are.
            if (lastLength == limit) {
                // Editing the Editable here makes Android call afterTextChanged again with the
                // shortened text.
                s.delete(limit, len);
                return;
            }
            s.delete(limit, len);
            // A carriage return left at the end by the cut is removed as well.
            if (s.charAt(s.length() - 1) == '\r') {
                s.delete(s.length() - 1, s.length());
            }
            lastLength = countWithNewlines(s);
        }
    }

    /**
     * Takes effect on the next edit, and hex text is then allowed twice this value.
     */
    public void setMaxLength(int length) {
        maxLength = length;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

}
