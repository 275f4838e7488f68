/*
 * Edits the minimum and maximum of one slider as up to four hex digits each and returns them to
 * the caller. initViews pre-fills both fields from the launching intent and points a shared
 * HexKeyboard at whichever field has focus. Submitting runs saveRange, which checks the pair and,
 * if it passes, packs index, min and max into a bundle under EXTRA_BUNDLE and finishes. Leaving
 * through the home button returns no result.
 */
package com.telvitor.ble_datatrans.ui;

import base.BaseActivity;
import app.ble.fragment.TransferFragment;
import app.update.HexInputWatcher;
import app.update.HexKeyboard;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.telvitor.ble_datatrans.R;

public class SeekBarSetActivity extends BaseActivity {
    private static final String EXTRA_BUNDLE = "com.telvitor.ble_datatrans.ui.SeekBarSetActivity.EXTRA_BUNDLE";

    private EditText minEdit;
    private EditText maxEdit;
    private String minValue;
    private String maxValue;
    private int index;

    private HexKeyboard inputHelper;
    /**
     * Only gaining focus matters; the keyboard keeps its last field when focus leaves.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.et_max:
                        inputHelper.setEditText(maxEdit);
                        break;
                    case R.id.et_min:
                        inputHelper.setEditText(minEdit);
                        break;
                }
            }
        }
    };

    /**
     * If either field is empty, its own toast shows and the screen stays open. Otherwise the
     * values are compared as hex: min 0010 (16) with max 00FF (255) passes, while 00FF against
     * 0010 fails. If parsing throws, the stack trace is printed and the values are still returned.
     * The raw text is sent back, not the parsed numbers.
     */
    private void saveRange() {
        minValue = minEdit.getText().toString();
        maxValue = maxEdit.getText().toString();

        if (minValue.equals("")) {
            ToastUtils.showToastResId(this, R.string.toast_seekbar_min_empty);
            return;
        }
        if (maxValue.equals("")) {
            ToastUtils.showToastResId(this, R.string.toast_seekbar_max_empty);
            return;
        }

        try {
            if(Long.valueOf(minValue, 16) >= Long.valueOf(maxValue, 16)){
                ToastUtils.showToastResId(this, R.string.toast_seekbar_error);
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, TransferFragment.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_INDEX", index);
        bundle.putString("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MIN", minValue);
        bundle.putString("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MAX", maxValue);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void initViews() {
        minEdit = findViewById(R.id.et_min);
        maxEdit = findViewById(R.id.et_max);

        index = getIntent().getIntExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_INDEX",0);
        minValue = getIntent().getStringExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MIN");
        maxValue = getIntent().getStringExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MAX");

        minEdit.setText(minValue);
        minEdit.setOnFocusChangeListener(focusListener);
        // Four characters cap each value at FFFF, which is 65535.
        HexInputWatcher watcher = new HexInputWatcher(this, minEdit, 0, 4, null);

        minEdit.addTextChangedListener(watcher);
        // The cursor moves to the end of the min text, the keyboard's first target. This reads the
        // length of the min extra, so the launcher has to pass it.
        minEdit.setSelection(minValue.length());
        maxEdit.setText(maxValue);
        maxEdit.setOnFocusChangeListener(focusListener);
        HexInputWatcher maxWatcher = new HexInputWatcher(this, maxEdit, 0, 4, null);

        maxEdit.addTextChangedListener(maxWatcher);

        // The keyboard starts on the min field; the focus listener swaps targets, which works
        // because both fields share the four-character limit.
        inputHelper = new HexKeyboard(this, minEdit, 4);
        inputHelper.disableSoftInput(this, maxEdit);
        inputHelper.setListener(new HexKeyboard.OnSubmitListener() {
            @Override
            public void onSubmit(String hex) {
                saveRange();
            }
        });
    }

    private void initActionBar() {
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.seekbar_set);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_seekbar_activity);
        initActionBar();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
