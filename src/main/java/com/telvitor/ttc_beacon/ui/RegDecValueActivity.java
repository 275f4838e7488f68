/*
 * Lets the user enter a decimal value for one beacon field passed in the intent, checks it against
 * a field-specific range, and returns it as a string result. onCreate reads the chip type and the
 * field first, because updateRangeHint needs both to pick the limits that the confirm handler
 * later enforces.
 */
package com.telvitor.ttc_beacon.ui;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.device.BeaconField;
import app.device.DeviceModel;
import app.util.ToastUtils;
import ble.beacon.BeaconPreferences;

import base.BaseActivity;

public class RegDecValueActivity extends BaseActivity {

	private DeviceModel chipType;
	private BeaconField register;
	private int minValue;
	/**
	 * The initial 65535 stays in effect for any field the range switch does not list, and minValue
	 * then defaults to 0.
	 */
	private int maxValue = 65535;
	private EditText valueInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_reg_dec_value);

		chipType    = BeaconPreferences.getBeaconType(this);
		register    = (BeaconField) this.getIntent().getSerializableExtra(".util.BeaconLeProxy.EXTRA_REG");
		getSupportActionBar().setTitle(register.code);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		updateRangeHint();
		setupInput();
	}

	private void updateRangeHint() {
		// ****** 所有十进制数据的取值范围不一样,需要分别判断
		switch (register) {
			case major_0:
			case minor_0:
			case major_1:
			case minor_1:
			case major_2:
			case minor_2:
			case major:
			case minor:
			case battery_voltage_min:
			case battery_voltage_max:
				minValue = 0;
				maxValue = 65535;
				break;
			case connectable_adv_dur:
				minValue = 0;
				maxValue = 255;
				break;
			case adv_interval:
				minValue = 20;
				// 0x2828 is 10280, so the accepted range is 20 to 10280.
				maxValue = 0x2828;
				break;
			case battery_sample_period:
				// Only these chip types disallow a zero sampling period.
				minValue = (chipType == DeviceModel.cc2541 || chipType == DeviceModel.cc2640_r2_tc || chipType == DeviceModel.Telink || chipType == DeviceModel.CC2340_R5_TC) ? 1 : 0;
				maxValue = 65535;
				break;
			case login_timeout:
				minValue = 1;
				maxValue = 65535;
				break;
		}
		getSupportActionBar().setSubtitle(getString(StringRes.value_range, minValue, maxValue));
	}

	private void setupInput() {
		valueInput = findViewById(IdRes.edit_value);
		valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Number input with at most five digits keeps the text non-negative and under 100000, so
		// Integer.valueOf cannot overflow.
		valueInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		findViewById(IdRes.extra_info).setVisibility(View.INVISIBLE);
		String value = this.getIntent().getStringExtra("extra_input_string");
		if (!TextUtils.isEmpty(value)) {
			valueInput.setText(value);
			valueInput.setSelection(value.length());
		}
		findViewById(IdRes.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String regValue = valueInput.getText().toString();
				// An empty field is ignored and the screen stays open.
				if (regValue.length() > 0) {
					int value = Integer.valueOf(regValue);
					if (value < minValue || value > maxValue) {
						ToastUtils.showToastResId(RegDecValueActivity.this.activity, StringRes.value_out_of_range);
					} else {
						// ********* 广播间隔
						if (register == BeaconField.adv_interval) {
							// The range check above applies to the entered number, but the caller
							// receives it divided by 0.625 and rounded: 100 becomes 160, and 20
							// becomes 32.
							value = Math.round(value / 0.625F);
							regValue = String.valueOf(value);
						}
						Intent data = new Intent();
						data.putExtra("extra_input_string", regValue);
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
			}
		});
	}
}
