/*
 * Checks that a line written through FileLogger reaches TxtActivity. Logging is switched on and
 * the writer is restarted for the test application. One line is then written repeatedly until the
 * cache file log-ttc-ble.txt is non-empty, and the writer is closed. The activity's text view must
 * then contain that line.
 */
package com.telvitor.base_lib.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.update.FileLogger;

@RunWith(RobolectricTestRunner.class)
public class TxtActivityTest {

    @Test
    public void showsTheLinesFileLoggerWrote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileLogger.fileLoggingEnabled = true;  // as App sets it from "save_log"
        FileLogger.closeWriter();
        FileLogger.initWriter(app);
        File log = new File(app.getCacheDir(), "log-ttc-ble.txt");
        // The writer thread drops lines until its looper runs.
        for (int i = 0; i < 200 && log.length() == 0; i++) {
            FileLogger.writeLog("connected to 11:22:33:44:55:66");
            Thread.sleep(10);
        }
        FileLogger.closeWriter();

        TxtActivity activity = Robolectric.buildActivity(TxtActivity.class).setup().get();
        String shown = ((TextView) activity.findViewById(R.id.text)).getText().toString();
        // Only the separator, the message and the trailing newline are matched, so whatever the
        // logger puts before the dash is not checked.
        assertTrue(shown, shown.contains(" \u2014 connected to 11:22:33:44:55:66\n"));
    }
}
