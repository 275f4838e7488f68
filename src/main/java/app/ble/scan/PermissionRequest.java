/*
 * Holds the permissions and request code of a denied request so a rationale handler can ask again
 * through retry. retry reissues the same request through the stored activity, so its answer
 * arrives in that activity's onRequestPermissionsResult.
 */
package app.ble.scan;

import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class PermissionRequest {
    private Activity activity;
    private Fragment fragment;
    private final String[] permissions;
    private final int requestCode;

    private PermissionRequest(String[] permissions, int requestCode) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    PermissionRequest(Activity activity, String[] permissions, int requestCode) {
        this(permissions, requestCode);
        this.activity = activity;
    }

    public void retry() {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }
}
