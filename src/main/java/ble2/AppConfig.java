/*
 * Shared static settings: a changeable timeout in seconds, a data folder under external storage,
 * and five code letters.
 */
package ble2;

import android.os.Environment;

public abstract class AppConfig {
    public static int timeoutSeconds = 60;
    public static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/TTC-BLE/";
    public static final String[] colorCodes = {"R", "G", "B", "W", "M"};
}
