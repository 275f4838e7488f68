/*
 * Tests the hex entry screen. It is opened with a starting string and a digit limit, typed on
 * through its own keyboard listener, and checked for the uppercase text, the over-limit error and
 * the string returned as its result. A second test sets text directly to check what the watcher
 * drops and cuts.
 */
package com.telvitor.base_lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.widget.EditText;

import com.telvitor.ble_datatrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HexInputActivityTest {

    /**
     * The KeyboardView's listener getter is made accessible and called through reflection, giving
     * the listener the screen installed.
     */
    private static KeyboardView.OnKeyboardActionListener keys(Activity activity) throws Exception {
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        return (KeyboardView.OnKeyboardActionListener) m.invoke(activity.findViewById(R.id.keyboard_view));
    }

    @Test
    public void returnsTheHexTypedOnItsKeyboard() throws Exception {
        // A limit of 4 digits is 2 bytes, the figure shown in the error.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HexInputActivity.class)
                .putExtra("extra_hex_string", "0a").putExtra("extra_max_length", 4);
        HexInputActivity activity = Robolectric.buildActivity(HexInputActivity.class, intent).setup().get();
        EditText input = activity.findViewById(R.id.et_input);
        assertEquals("0A", input.getText().toString());

        KeyboardView.OnKeyboardActionListener keys = keys(activity);
        keys.onKey(0, null);   // D
        keys.onKey(16, null);  // 0
        assertNull(input.getError());
        keys.onKey(2, null);   // F: over the 4-digit limit, refused
        assertEquals("0AD0", input.getText().toString());
        assertEquals("At most 2 bytes", input.getError().toString());
        // Delete drops the last digit, leaving 0AD, and done returns it with RESULT_OK.
        keys.onKey(15, null);  // delete
        keys.onKey(17, null);  // done

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("0AD", shadow.getResultIntent().getStringExtra("extra_hex_string"));
    }

    @Test
    public void refusesWhatTheWatcherRefuses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HexInputActivity.class)
                .putExtra("extra_max_length", 6);
        HexInputActivity activity = Robolectric.buildActivity(HexInputActivity.class, intent).setup().get();
        EditText input = activity.findViewById(R.id.et_input);
        // The g, h, z and the space are dropped and b is uppercased, so "1g2 h3bz" becomes "123B".
        input.setText("1g2 h3bz");
        assertEquals("123B", input.getText().toString());
        // Eight digits against a limit of 6 are cut to the first 6, with an error set.
        input.setText("12345678");
        assertEquals("123456", input.getText().toString());
        assertNotNull(input.getError());
    }
}
