/*
 * Shows the firmware revision stored in preferences and, on a button press, builds a ConfigSender
 * for the connected device. onCreate looks up the shared LeProxy and reads the device address from
 * its GATT connection. The click handler later hands that address, the BLE service and
 * configCallback to the sender. The callback reports success with a toast and logs failures with
 * the code's label.
 */
package com.telvitor.ble_datatrans.ui;

import base.BaseActivity;
import app.bluetooth2.LeProxy;
import config.ConfigSender;
import app.callback.LabeledValue;
import app.callback.ResultListener;
import app.util.ToastUtils;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;

public class LESetupActivity extends BaseActivity {

    private LeProxy bleController;
    private String deviceAddress;
    private final String tag3 = "LESetupActivity";

    /**
     * onStatus is treated as success and shows a toast as well as logging; onResult only logs, so
     * the user sees nothing on failure.
     */
    private ResultListener configCallback = new ResultListener() {

        @Override
        public void onStatus(final String message) {
            LogUtils.logInfo(tag3, "配置成功！" + message);
            ToastUtils.showToastResId(LESetupActivity.this, R.string.config_success);
        }

        @Override
        public void onResult(final String message, final LabeledValue code) {
            LogUtils.logError(tag3, "onError() - " + message + ": " + code.getLabel());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.le_setup_activity);

        // Setup the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_title_le_setup);

        // The revision is stored as hundredths: 123 becomes V1.23, and with nothing stored the
        // default 0 shows V0.0.
        int firmwareRevisionInt = PrefsUtils.getPrefInt(this, "firmware_revision_int", 0);
        String firmwareVersion = "V" + (firmwareRevisionInt / (float) 100);
        TextView firmwareView = findViewById(R.id.tv_firmware);
        firmwareView.setText(getString(R.string.firmware_version, firmwareVersion));

        findViewById(R.id.en_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigSender sender = new ConfigSender(bleController.getBleService());
                sender.setCallback(configCallback);
                sender.setDeviceAddress(deviceAddress);
            }
        });

        // These are assigned after the click listener is set, but a click cannot run before
        // onCreate returns, so the handler sees both values.
        bleController = LeProxy.getInstance(this);
        deviceAddress = bleController.getGatt().getDevice().getAddress();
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
