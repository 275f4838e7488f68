/*
 * Shows the settings screen from R.xml.activity_settings and copies two preferences into static
 * flags whenever they change: "encode" sets LeProxy.encodingEnabled and "save_log" sets
 * FileLogger.fileLoggingEnabled.
 */
package app.ble.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

import com.telvitor.ble_datatrans.R;

import app.bluetooth2.LeProxy;
import app.update.FileLogger;

public class PreferencesFragment extends PreferenceFragmentCompat
                implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle arg0, String arg1) {
        setPreferencesFromResource(R.xml.activity_settings, arg1);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        try {
            // Logs every stored preference at debug level, then the changed key, before applying
            // it.
            Map<String, ?> map = pref.getAll();

            for (Map.Entry<String, ?> entry : map.entrySet())
                Log.d("PreferencesFragment", "onSharedPreferenceChanged() - " + entry.getKey() + "=" + entry.getValue());

            Log.i("PreferencesFragment", "onSharedPreferenceChanged() - " + key + "=" + map.get(key));

            // Fallbacks apply only when the key has no stored value: encoding off, file logging
            // on.
            if ("encode".equals(key))
                LeProxy.encodingEnabled = pref.getBoolean("encode", false);

            if ("save_log".equals(key))
                FileLogger.fileLoggingEnabled = pref.getBoolean("save_log", true);

        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so a failed update leaves the flags
            // unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered here and removed in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                unregisterOnSharedPreferenceChangeListener(this);
    }
}
