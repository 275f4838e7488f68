/*
 * Lets the user pick a transmit power level or a role for the beacon field passed in the intent
 * from a spinner, and returns the pick as a two-digit hex string. The incoming value preselects
 * the spinner, the item listener keeps selectedValue in step with the spinner, and the save button
 * turns it into the result.
 */
package com.telvitor.ttc_beacon.ui;

import app.res.IdRes;
import app.res.LayoutRes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.BeaconField;
import app.ui.ModeListAdapter;
import ble.beacon.BeaconPreferences;
import ble.DeviceModel;

import base.BaseActivity;

public class TxPowerSetActivity extends BaseActivity {

    private BeaconField register;
    /**
     * Holds the register value, not the spinner position: equal to the position for tx_power, one
     * more than the position for role.
     */
    private int selectedValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activity_tx_power_set);
        register = (BeaconField) this.getIntent().getSerializableExtra(".util.BeaconLeProxy.EXTRA_REG");
        String value = this.getIntent().getStringExtra("extra_input_string");
        if (!TextUtils.isEmpty(value)) {
            // The incoming string is parsed as a decimal integer.
            selectedValue = Integer.valueOf(value);
        }
        getSupportActionBar().setTitle(register.code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupSpinner();
    }

    private void setupSpinner() {
        findViewById(IdRes.extra_option).setVisibility(View.GONE);
        Spinner spinner = (Spinner) findViewById(IdRes.spinner_value);
        TextView labelText = (TextView) findViewById(IdRes.text_label);
        switch (register) {
            case tx_power:
                // Adapter variant 0 is used only for CC2541 models; every other model gets variant
                // 1.
                if (BeaconPreferences.getModelNumber(this) == DeviceModel.CC2541) {
                    spinner.setAdapter(new ModeListAdapter(this, 0));
                } else {
                    spinner.setAdapter(new ModeListAdapter(this, 1));
                }
                labelText.setText(register.code);
                spinner.setSelection(selectedValue);
                break;
            case role:
                spinner.setAdapter(new ModeListAdapter(this, 2));
                labelText.setText(register.code);
                // Role values start at 1, so value 1 selects position 0; a value of 0 leaves the
                // spinner's default selection.
                if (selectedValue > 0) {
                    spinner.setSelection(selectedValue - 1);
                }
                break;
        }
        spinner.setOnItemSelectedListener(spinnerListener);
        // The save button routes to this activity's onClick override.
        findViewById(IdRes.btn_save).setOnClickListener(this);
    }

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == IdRes.spinner_value) {
                switch (register) {
                    case role:
                        selectedValue = position + 1;
                        break;
                    case tx_power:
                        selectedValue = position;
                        break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btn_save) {
            Intent data = new Intent();
            // %02X writes uppercase hex padded to two digits, so 10 is returned as 0A.
            data.putExtra("extra_input_string", String.format("%02X", selectedValue));
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
