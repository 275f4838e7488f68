package com.telvitor.ttc_beacon.ui;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.device.BeaconField;
import app.update.HexInputWatcher;
import app.update.HexKeyboard;
import app.util.ToastUtils;

import base.BaseActivity;

public class RegHexValueActivity extends BaseActivity {

    private BeaconField register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(LayoutRes.activity_reg_hex_value);
        final EditText valueInput = (EditText) findViewById(IdRes.edit_value);
        final TextView baudInput = (TextView) findViewById(IdRes.text_byte_count);
        register = (BeaconField) this.getIntent().getSerializableExtra(".util.BeaconLeProxy.EXTRA_REG");
        getSupportActionBar().setTitle(register.code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String value = this.getIntent().getStringExtra("extra_input_string");
        if (!TextUtils.isEmpty(value)) {
            valueInput.setText(value);
            valueInput.setSelection(value.length());
            int count = value.length();
            int odd = count % 2;
            int baudCount = count / 2;
            if (odd != 0) {
                baudCount++;
            }
            baudInput.setText(String.valueOf(baudCount));
        }
        valueInput.addTextChangedListener(new HexInputWatcher(this, valueInput, 0, 2 * register.length, baudInput));
        final HexKeyboard keyboard = new HexKeyboard(this, valueInput, 2 * register.length);
        keyboard.showKeyboard();
        keyboard.setListener(new HexKeyboard.OnSubmitListener() {

            @Override
            public void onSubmit(String hex) {
                int count = hex.length();
                int odd = count % 2;
                int baudCount = count / 2;
                if (odd != 0) {
                    baudCount++;
                }
                if (baudCount > 0) {
                    switch (register) {
                        case prefix_0:
                        case prefix_1:
                        case prefix_2:
                        case uuid_0:
                        case uuid_1:
                        case uuid_2:
                        case password:
                            if (baudCount < register.length) {
                                ToastUtils.showToast(RegHexValueActivity.this.activity, getString(StringRes.min_length_required, register.length));
                                return;
                            }
                        break;
                        default:
                            if (hex.length() % 2 == 1) {
                                hex = "0" + hex;
                            }
                            baudCount = hex.length() / 2;
                            if (baudCount < register.length) {
                                for (int i = 0; i < register.length - baudCount; i++) {
                                    hex = "00" + hex;
                                }
                            }
                        break;
                    }
                    if (hex.length() % 2 == 1) {
                        hex = "0" + hex;
                    }
                    Log.e(RegHexValueActivity.this.tag, "### " + hex);
                    Intent data = new Intent();
                    data.putExtra("extra_input_string", hex);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }

        });


    }

}
