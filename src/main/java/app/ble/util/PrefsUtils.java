/*
 * Reads and writes typed values in the app's default SharedPreferences and logs each access
 * through LogUtils, so the log lines appear only when App.debuggable is true. Every getter returns
 * the caller's default when the key is missing. Every setter saves with apply, which updates
 * memory at once and writes to disk in the background.
 */
package app.ble.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PrefsUtils {

    public static boolean getPrefBoolean(Context context, String name, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The typed getters throw ClassCastException if the key holds a value of another type.
        boolean boolValue = prefs.getBoolean(name, defaultValue);
        logPref("getBoolean", name, boolValue);
        return boolValue;
    }

    public static int getPrefInt(Context context, String name, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int intValue = prefs.getInt(name, defaultValue);
        logPref("getInt", name, intValue);
        return intValue;
    }

    public static long getPrefLong(Context context, String name, long defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long longValue = prefs.getLong(name, defaultValue);
        logPref("getLong", name, longValue);
        return longValue;
    }

    public static String getPrefString(Context context, String name, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String stringValue = prefs.getString(name, defaultValue);
        logPref("getString", name, stringValue);
        return stringValue;
    }

    private static void logPref(String methodName, String name, Object value) {
        // Example: putPrefInt(ctx, "count", 3) logs "putInt() - count=3" under the tag PrefsUtil.
        LogUtils.logDebug("PrefsUtil", methodName + "() - " + name + "=" + value);
    }

    public static void putPrefBoolean(Context context, String name, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply returns before the disk write, but a getter called right after still sees the new
        // value from memory.
        prefs.edit().putBoolean(name, value).apply();
        logPref("putBoolean", name, value);
    }

    public static void putPrefInt(Context context, String name, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(name, value).apply();
        logPref("putInt", name, value);
    }

    public static void putPrefLong(Context context, String name, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(name, value).apply();
        logPref("putLong", name, value);
    }

    public static void putPrefString(Context context, String name, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(name, value).apply();
        logPref("putString", name, value);
    }

}
