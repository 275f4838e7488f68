package app.update;

/**
 * Version names as numbers for the beacon firmware tip, read the same way as UpdateChecker's.
 */
public abstract class VersionUtil {
    public static int versionNameToInt(String versionName) {
        return UpdateChecker.versionNameToInt(versionName);
    }
}
