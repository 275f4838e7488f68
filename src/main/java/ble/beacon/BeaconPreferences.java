/*
 * Static accessors over one private SharedPreferences file. They hold the device address, firmware
 * version, model number string and login password under fixed keys, plus typed get and put helpers
 * for any key. Every write uses apply(), so the new value is readable at once while the save to
 * disk happens in the background. BeaconLeManager writes the model number and firmware version
 * during discovery. Two readers parse the same model string into different DeviceModel types.
 */
package ble.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ble.DeviceModel;


import app.update.FileLogger;

public abstract class BeaconPreferences {
    /**
     * Every accessor goes through this, so all keys, the fixed ones and the caller-supplied ones,
     * share one file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("beacon_preferences", Context.MODE_PRIVATE);
    }

    public static app.device.DeviceModel getBeaconType(Context context) {
        // Reads the same key as getModelNumberString, which may be null or empty after
        // onServicesDiscovered, and logs the parsed type.
        String modelNumber = BeaconPreferences.getModelNumberString(context);
        app.device.DeviceModel beaconType = app.device.DeviceModel.parse(modelNumber);
        FileLogger.logInfo("ShareUtil", "getBeaconType() - [" + modelNumber + "] -> " + beaconType.name());
        return beaconType;
    }

    /**
     * The generic key shares the namespace of the fixed keys, so passing one of the fixed key
     * names reads or overwrites that stored value.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        return BeaconPreferences.getPreferences(context).getBoolean(key, def);
    }

    public static String getDeviceAddress(Context context) {
        return BeaconPreferences.getPreferences(context).getString("device_address", null);
    }

    public static String getFirmwareVersion(Context context) {
        // Returns null until a version has been saved. BeaconLeManager saves one only for
        // CC2541_BEACON models whose string has a 'V'.
        return BeaconPreferences.getPreferences(context).getString("fw_version_name", null);
    }

    public static int getInt(Context context, String key, int def) {
        return BeaconPreferences.getPreferences(context).getInt(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return BeaconPreferences.getPreferences(context).getLong(key, def);
    }

    /**
     * Reads the same key as getModelNumberString but maps it through ble.DeviceModel.fromName
     * instead of app.device.DeviceModel.parse.
     */
    public static DeviceModel getModelNumber(Context context) {
        String modelNumber = BeaconPreferences.getPreferences(context).getString("model_number_string",
                null);
        Log.d("ShareUtil", "getModelNumber() - " + modelNumber);
        return DeviceModel.fromName(modelNumber);
    }

    public static String getModelNumberString(Context context) {
        return BeaconPreferences.getPreferences(context).getString("model_number_string",
                null);
    }

    /**
     * Falls back to a built-in default when no password has been saved.
     */
    public static String getLoginPassword(Context context) {
        return BeaconPreferences.getPreferences(context).getString("login_num_password",
                "010203040506");
    }

    public static void putBoolean(Context context, String key, boolean val) {
        BeaconPreferences.getPreferences(context).edit().putBoolean(key, val).apply();
    }

    public static void setDeviceAddress(Context context, String result) {
        BeaconPreferences.getPreferences(context).edit()
            .putString("device_address", result).apply();
    }

    public static void setFirmwareVersion(Context context, String result) {
        BeaconPreferences.getPreferences(context).edit()
            .putString("fw_version_name", result).apply();
    }

    public static void putInt(Context context, String key, int val) {
        BeaconPreferences.getPreferences(context).edit().putInt(key, val).apply();
    }

    public static void putLong(Context context, String key, long val) {
        BeaconPreferences.getPreferences(context).edit().putLong(key, val).apply();
    }

    /**
     * BeaconLeManager calls this twice per connection: once to blank the value and once with the
     * parsed model.
     */
    public static void setModelNumberString(Context context, String result) {
        BeaconPreferences.getPreferences(context).edit()
            .putString("model_number_string", result).apply();
    }

    public static void setLoginPassword(Context context, String result) {
        BeaconPreferences.getPreferences(context).edit()
            .putString("login_num_password", result).apply();
    }
}
