package oad;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import e2.l_2;

import ble.oad.OadType;

/**
 * Single shared instance over the default shared preferences. Keys end with the OadType enum name,
 * so renaming a constant loses the values stored under it.
 */
public final class OadPreferences {
    public static final OadPreferences instance = new OadPreferences();

    private OadPreferences() { }

    private SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns null when no path was ever stored for this type.
     */
    public String getFilePath(Context context, OadType oadType) {
        l_2.e(context, "context");
        l_2.e(oadType, "oadType");
        return getPrefs(context).getString("oad_file_path_" + oadType.name(), null);
    }

    public void setFilePath(Context context, OadType oadType, String path) {
        l_2.e(context, "context");
        l_2.e(oadType, "oadType");
        // apply() writes to disk in the background, but a following get sees the new value at
        // once.
        getPrefs(context).edit().putString("oad_file_path_" + oadType.name(), path).apply();
    }

    public String getResetCmd(Context context, OadType oadType) {
        l_2.e(context, "context");
        l_2.e(oadType, "oadType");
        return getPrefs(context).getString("oad_reset_cmd_" + oadType.name(), null);
    }

    public void setResetCmd(Context context, OadType oadType, String cmd) {
        l_2.e(context, "context");
        l_2.e(oadType, "oadType");
        getPrefs(context).edit().putString("oad_reset_cmd_" + oadType.name(), cmd).apply();
    }
}
