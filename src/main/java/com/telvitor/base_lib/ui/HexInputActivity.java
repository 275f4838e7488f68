/*
 * Builds and starts a screen that edits a hex string under a digit limit and returns it to the
 * caller. The static helpers put the string and the limit into the intent and start it with
 * REQUEST_CODE, from an activity or a fragment. onCreate reads both extras and attaches a
 * HexInputWatcher to the text field before filling it. It then attaches a HexKeyboard whose done
 * callback sets the result and closes the screen.
 */
package com.telvitor.base_lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvitor.ble_datatrans.R;

import app.update.HexInputWatcher;
import app.update.HexKeyboard;
import base.BaseActivity;

/**
 * Hex editor: edits "extra_hex_string" (at most "extra_max_length" hex digits) on the hex
 * keyboard and returns it with RESULT_OK when the keyboard's done key is pressed.
 */
public class HexInputActivity extends BaseActivity {
    public static final String EXTRA_HEX_STRING = "extra_hex_string";
    public static final String EXTRA_MAX_LENGTH = "extra_max_length";
    /** The request code that the callers' onActivityResult handle. */
    public static final int REQUEST_CODE = 11;

    /**
     * Both start helpers use the same REQUEST_CODE, so a caller can match the result the same way
     * whether an activity or a fragment started it.
     */
    public static void start(Activity activity, String hex, int maxLength) {
        activity.startActivityForResult(createIntent(activity, hex, maxLength), REQUEST_CODE);
    }

    public static void startForResult(Fragment fragment, String hex, int maxLength) {
        fragment.startActivityForResult(createIntent(fragment.requireContext(), hex, maxLength), REQUEST_CODE);
    }

    private static Intent createIntent(android.content.Context context, String hex, int maxLength) {
        return new Intent(context, HexInputActivity.class)
                .putExtra(EXTRA_HEX_STRING, hex)
                .putExtra(EXTRA_MAX_LENGTH, maxLength);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hex_input);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // When the caller gave no limit, 40 digits is the limit.
        int maxLength = getIntent().getIntExtra(EXTRA_MAX_LENGTH, 40);
        EditText editText = findViewById(R.id.et_input);
        TextView counter = findViewById(R.id.tv_label);
        // The watcher is registered before setText on the next lines, so the initial string also
        // passes through it and the counter label shows its length at once.
        editText.addTextChangedListener(new HexInputWatcher(this, editText, 0, maxLength, counter));
        String hex = getIntent().getStringExtra(EXTRA_HEX_STRING);
        editText.setText(hex == null ? "" : hex);
        // Puts the cursor after the last digit, so typing on the hex keyboard appends to the given
        // value.
        editText.setSelection(editText.length());
        HexKeyboard keyboard = new HexKeyboard(this, editText, maxLength);
        // The result intent carries the edited text under EXTRA_HEX_STRING, the same key the
        // caller used for the input, and finish() returns it to onActivityResult.
        keyboard.setListener(text -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_HEX_STRING, text));
            finish();
        });
    }
}
