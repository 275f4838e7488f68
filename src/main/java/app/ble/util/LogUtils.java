/*
 * Wraps android.util.Log so debug, error, info and warning messages are written only when
 * App.debuggable is true and are dropped otherwise.
 */
package app.ble.util;

import android.util.Log;

import com.telvitor.ble_datatrans.App;

public abstract class LogUtils {

    public static void logDebug(String tag, String message) {
        // The flag is read on each call, so a change takes effect at once.
        if (App.debuggable) {
            Log.d(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (App.debuggable) {
            Log.e(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (App.debuggable) {
            Log.i(tag, message);
        }
    }

    public static void logWarn(String tag, String message) {
        if (App.debuggable) {
            Log.w(tag, message);
        }
    }

}
