package com.telvitor.ble_datatrans.ui;

import android.Manifest;

import java.lang.ref.WeakReference;

import compat.PermissionRequester;
import permission.PermissionUtils;
import permission.RationaleListener;

/**
 * Location permission flow for DeviceScanActivity. Request code 1 is used for every request and is
 * the only code handled in the result.
 */
abstract class PermissionHelper {
	
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	static String[] getPermissions() {
		return LOCATION_PERMISSIONS;
	}

	/**
	 * Granted starts the scan. A refusal with no rationale to show is treated as never-ask-again;
	 * otherwise it counts as a plain denial.
	 */
	static void onRequestPermissionsResult(DeviceScanActivity activity, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (PermissionUtils.allGranted(grantResults)) {
					activity.startScanWithPermission();
				} else if (!PermissionUtils.shouldShowRationale(activity, LOCATION_PERMISSIONS)) {
					activity.onLocationNeverAskAgain3();
				} else {
					activity.onLocationDenied3();
				}
				break;
			}
		}
	}

	static void requestPermissions(DeviceScanActivity activity) {
		String[] permissions = LOCATION_PERMISSIONS;
		// If the permissions are already granted, scanning starts without any prompt.
		if (PermissionUtils.hasPermissions(activity, permissions)) {
			activity.startScanWithPermission();
			return;
		}
		if (PermissionUtils.shouldShowRationale(activity, permissions)) {
			activity.showLocationRationale(new RationaleCallback(activity));
			return;
		}
		PermissionRequester.requestPermissions(activity, permissions, 1);
	}

	private static final class RationaleCallback implements RationaleListener {

		/**
		 * The weak reference keeps a pending rationale dialog from holding the activity alive.
		 * Both callbacks do nothing once the activity is gone.
		 */
		private final WeakReference activityRef;

		@Override
		public void proceed() {
			DeviceScanActivity target = (DeviceScanActivity) activityRef.get();
			if (target == null) {
				return;
			}

			PermissionRequester.requestPermissions(target, PermissionHelper.getPermissions(), 1);
		}

		@Override
		public void cancel() {
			DeviceScanActivity target = (DeviceScanActivity) activityRef.get();
			if (target == null) {
				return;
			}

			target.onLocationDenied3();
		}

		private RationaleCallback(DeviceScanActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

	}
}
