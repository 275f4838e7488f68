/*
 * Clicks the encode and save_log switches on the preferences screen and checks that each click
 * reaches its static flag, LeProxy.encodingEnabled and FileLogger.fileLoggingEnabled. The flags
 * start opposite to the expected results, so a click that changed nothing would fail.
 */
package app.ble.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.SwitchPreferenceCompat;

import com.telvitor.ble_datatrans.ui.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bluetooth2.LeProxy;
import app.update.FileLogger;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

    @Test
    public void aChangedSwitchReachesItsFlag() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesFragment fragment = (PreferencesFragment) activity.getSupportFragmentManager().getFragments().get(0);
        SwitchPreferenceCompat encode = fragment.findPreference("encode");
        SwitchPreferenceCompat saveLog = fragment.findPreference("save_log");
        // Static fields keep their values across tests, so each is set here before the clicks.
        LeProxy.encodingEnabled = false;
        FileLogger.fileLoggingEnabled = true;

        encode.performClick();
        saveLog.performClick();

        assertTrue(LeProxy.encodingEnabled);
        assertFalse(FileLogger.fileLoggingEnabled);
        // Puts the logging flag back for later tests in the same run.
        FileLogger.fileLoggingEnabled = true;
    }
}
