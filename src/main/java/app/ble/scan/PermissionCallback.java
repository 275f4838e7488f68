/*
 * Outcomes of the scan permission and state checks; only onLocationDisabled has a default, which
 * does nothing.
 */
package app.ble.scan;

public abstract class PermissionCallback {

    public abstract void onPermissionGranted();

    public abstract void onPermissionDenied();

    public abstract void onRationaleRequired(PermissionRequest retry);

    public abstract void onBluetoothDisabled();

    public void onLocationDisabled() {
        // 未打开位置
    }
}
