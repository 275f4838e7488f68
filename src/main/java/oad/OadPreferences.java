/*
 * Stores a file path and a reset command for each OadType in the app's default SharedPreferences.
 * Each value lives under a fixed prefix followed by the enum constant's name, so different types
 * never share a key.
 */
package oad;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

import ble.oad.OadType;

public final class OadPreferences {
    /**
     * The private constructor leaves this field as the only instance.
     */
    public static final OadPreferences instance = new OadPreferences();

    private OadPreferences() { }

    private SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getFilePath(Context context, OadType oadType) {
        // Kotlin's checkNotNullParameter throws when either argument is null.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(oadType, "oadType");
        // Returns null when no path has been stored for this type.
        return getPrefs(context).getString("oad_file_path_" + oadType.name(), null);
    }

    public void setFilePath(Context context, OadType oadType, String path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(oadType, "oadType");
        // apply() writes to disk in the background, but a read on the same preferences right
        // afterwards already returns the new value.
        getPrefs(context).edit().putString("oad_file_path_" + oadType.name(), path).apply();
    }

    public String getResetCmd(Context context, OadType oadType) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(oadType, "oadType");
        return getPrefs(context).getString("oad_reset_cmd_" + oadType.name(), null);
    }

    public void setResetCmd(Context context, OadType oadType, String cmd) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(oadType, "oadType");
        getPrefs(context).edit().putString("oad_reset_cmd_" + oadType.name(), cmd).apply();
    }
}
