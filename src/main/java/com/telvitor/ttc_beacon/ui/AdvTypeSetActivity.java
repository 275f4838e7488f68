/*
 * Edits a beacon's advertising-type byte, which is supported only for the CC2340_R5_TC beacon
 * type, through a single spinner and returns the chosen value as a two-digit hex string result.
 */
package com.telvitor.ttc_beacon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import base.BaseActivity;

import app.res.IdRes;
import app.res.LayoutRes;
import app.device.BeaconField;
import app.update.FileLogger;
import ble.beacon.BeaconPreferences;

public class AdvTypeSetActivity extends BaseActivity {
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityAdvType);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        BeaconField beaconField = (BeaconField) intent.getSerializableExtra(".util.BeaconLeProxy.EXTRA_REG");

        getSupportActionBar().setTitle(beaconField.code);

        if (beaconField.value != null) {
            switch (BeaconPreferences.getBeaconType(this)) {
                case CC2340_R5_TC:
                    type = beaconField.value[0]&0xFF;
                    initTypeSpinner();
                    break;

                default:
                    // Other beacon types close the screen at once without setting a result.
                    finish();
            }
        }
    }

    private void initTypeSpinner() {
        Spinner spinner = findViewById(IdRes.spinnerType);
        // Only the low two bits choose the spinner position, so a stored 0x06 selects position 2.
        spinner.setSelection(type & 0x3);
        spinner.setOnItemSelectedListener(spinnerListener);

        findViewById(IdRes.btnTypeOk).setOnClickListener(this);
    }

    private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position becomes the type directly, so position 2 is returned as "02".
            type = position;
            FileLogger.logInfo(tag, "\u5e7f\u64ad\u7c7b\u578b\uff1a0x" + String.format("%02X", type));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btnTypeOk) {
            Intent intent = new Intent();
            // The result goes under the same extra key the mode screen uses, formatted as two hex
            // digits.
            intent.putExtra("extra_input_string", String.format("%02X", type));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
