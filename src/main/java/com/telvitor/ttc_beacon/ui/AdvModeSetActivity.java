/*
 * Edits a beacon's advertising-mode field, passed in as a BeaconField, and returns the new value
 * as a hex string result. The beacon type stored in BeaconPreferences picks the layout.
 * Single-byte types get two spinners, one for the high nibble and one for the low nibble. Two-byte
 * types get one spinner plus a payload list. The shared mode field is filled in onCreate, changed
 * by the spinner listener and formatted in onClick.
 */
package com.telvitor.ttc_beacon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.AdvTypeAdapter;
import app.ui.ChoiceListAdapter;
import app.device.BeaconField;
import app.update.FileLogger;
import ble.beacon.BeaconPreferences;
import app.util.HexUtil;

public class AdvModeSetActivity extends BaseActivity {
    /**
     * Working mode value: one byte in the nibble layout, and the combined two-byte value in the
     * payload layout.
     */
    private int mode;
    /**
     * Stays null in the nibble layout, and onClick uses that to pick the one-byte format.
     */
    private AdvTypeAdapter payloadAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityAdvMode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        BeaconField beaconField = (BeaconField) intent.getSerializableExtra(".util.BeaconLeProxy.EXTRA_REG");

        getSupportActionBar().setTitle(beaconField.code);

        if (beaconField.value != null) {
            switch (BeaconPreferences.getBeaconType(this)) {
                //单字节：高4bit与低4bit分别选择
                case cc2541:
                case cc2640_r2_tc:
                case Telink:
                case CC2340_R5_TC:
                    // For example, a value[0] of 0x23 gives mode 0x23, with high nibble 2 and low
                    // nibble 3.
                    mode = beaconField.value[0]&0xFF;
                    initModeSpinners();
                    break;

                //2字节：低字节选择，高字节为payload列表
                case cc2640_1:
                case cc2640_R2_1:
                    mode = HexUtil.combineBytes(beaconField.value[1], beaconField.value[0]) & 0xFFFF;
                    initPayloadView();
                    break;

                default:
                    // Unsupported beacon types close the screen without setting a result.
                    finish();
            }
        }
    }

    private void initModeSpinners() {
        Spinner spinnerN = findViewById(IdRes.spinnerHigh);
        spinnerN.setAdapter(new ChoiceListAdapter(this, 0));
        // The high spinner is offset by one: high nibble 2 selects position 1, so a high nibble of
        // 0 maps to no listed choice.
        spinnerN.setSelection(((mode >> 4) & 0xF)-1);
        spinnerN.setOnItemSelectedListener(spinnerListener);

        Spinner spinnerC = findViewById(IdRes.spinnerLow);
        spinnerC.setAdapter(new ChoiceListAdapter(this, 1));
        spinnerC.setSelection(mode & 0xF);
        spinnerC.setOnItemSelectedListener(spinnerListener);

        findViewById(IdRes.btnModeOk).setOnClickListener(this);

        //隐藏payload
        findViewById(IdRes.layoutHigh).setVisibility(View.VISIBLE);
        findViewById(IdRes.recyclerPayload).setVisibility(View.INVISIBLE);
    }

    private void initPayloadView() {
        //隐藏mode
        findViewById(IdRes.layoutHigh).setVisibility(View.GONE);

        Spinner spinnerC = findViewById(IdRes.spinnerLow);
        spinnerC.setAdapter(new ChoiceListAdapter(this, 2));
        spinnerC.setSelection(mode & 0xF);
        spinnerC.setOnItemSelectedListener(spinnerListener);
        findViewById(IdRes.btnModeOk).setOnClickListener(this);

        // The high byte of the two-byte value seeds the payload list's selection.
        payloadAdapter = new AdvTypeAdapter((mode >> 8) & 0xFF);
        RecyclerView recyclerView = findViewById(IdRes.recyclerPayload);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(payloadAdapter);
    }

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (IdRes.spinnerHigh == parent.getId()) {
                // Reverses the offset used in setup: position 1 gives high nibble 2 and keeps the
                // low nibble, so 0x23 stays 0x23.
                mode = ((position+1) << 4) + (mode & 0xF);
            } else if (IdRes.spinnerLow == parent.getId()) {
                // Only the high nibble of the low byte is kept, so in the two-byte layout the
                // payload byte is dropped from mode here; onClick takes that byte from the payload
                // adapter instead.
                mode = (mode & 0xF0) + position;
            }
            FileLogger.logInfo(tag, "\u5e7f\u64ad\u6a21\u5f0f\uff1a0x" + String.format("%02X", mode));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btnModeOk) {
            Intent intent = new Intent();
            // In the nibble layout, mode 0x23 returns "23"; in the payload layout, a mode low byte
            // of 0x03 and a mask of 0x05 return "0305".
            intent.putExtra("extra_input_string",
                    payloadAdapter == null ?
                            String.format("%02X", mode) :
                            String.format("%02X%02X", mode&0xFF, payloadAdapter.getSelectionMask()));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
