package perm;

import android.app.Activity;

import app.ble.scan.BleScanner;

/** Hands a permission result to the scanner that asked for it (request code 1006). */
public abstract class PermissionResults {

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        BleScanner.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
