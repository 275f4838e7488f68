/*
 * Static logging front end. The enabled flag gates logcat output. File output goes to a single
 * LogWriter, which initWriter creates once in the app cache directory and closeWriter quits.
 * writeLog also needs fileLoggingEnabled, while writeLogForced ignores it.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import app.util.LogWriter;

/**
 * @d File logger
 *
 **/
public abstract class FileLogger {
    public static boolean enabled;
    public static boolean fileLoggingEnabled = true;
    private static LogWriter writer;

    public static void closeWriter() {
        if (writer != null) {
            writer.quit();
            // Clearing the reference lets a later initWriter create a fresh writer.
            writer = null;
        }
    }

    public static void logError( String tag,  String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void logErrorTo( String tag,  String msg, boolean writeToFile) {
        if (enabled) {
            Log.e(tag, msg);
        }

        // The file write does not depend on enabled, so messages reach the file even with logcat
        // output off.
        if (writeToFile) {
            writeLog(msg);
        }
    }

    public static void logInfo( String tag,  String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void logInfoTo( String tag,  String msg, boolean writeToFile) {
        if (enabled) {
            Log.i(tag, msg);
        }

        if (writeToFile) {
            writeLog(msg);
        }
    }

    public static void initWriter( Context context) {
        if (writer == null) {
            String dir = context.getCacheDir().getAbsolutePath();
            // Logged unconditionally, unlike the other methods, which check enabled.
            Log.e("JLog", "initWriter() - getCacheDir=" + dir);
            writer = new LogWriter(dir + "/", "log-ttc-ble.txt");
        }
    }

    public static void logWarn( String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void writeLog( String msg) {
        // Before initWriter and after closeWriter, messages are dropped silently.
        if (fileLoggingEnabled && writer != null) {
            writer.log(msg);
        }
    }

    public static void writeLogForced( String msg) {
        if (writer != null) {
            writer.log(msg);
        }
    }
}
