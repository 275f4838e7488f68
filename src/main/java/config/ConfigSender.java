package config;

import android.bluetooth.BluetoothProfile;

import com.ixreno.ble.BleService;

import app.callback.LabeledValue;
import app.callback.ResultListener;

/**
 * The LE setup of LESetupActivity: given the module's address, it reports through the callback
 * whether the BLE service holds the connection to that module (onStatus), or which state it is
 * in instead (onResult).
 */
public class ConfigSender {
    private final BleService bleService;
    private ResultListener callback;

    public ConfigSender(BleService bleService) {
        this.bleService = bleService;
    }

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    public void setDeviceAddress(String address) {
        int state = bleService == null || address == null ? BluetoothProfile.STATE_DISCONNECTED : bleService.getConnectionState(address);
        if (callback == null) {
            return;
        }
        if (state == BluetoothProfile.STATE_CONNECTED) {
            callback.onStatus(address);
        } else {
            callback.onResult(address, new LabeledValue(state, "state " + state));
        }
    }
}
