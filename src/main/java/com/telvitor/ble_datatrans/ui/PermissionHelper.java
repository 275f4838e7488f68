/*
 * Drives the location permission flow for DeviceScanActivity, which needs coarse and fine location
 * before scanning. requestPermissions starts the scan at once if both are held. Otherwise it shows
 * a rationale with a RationaleCallback if the system says one is due, or else asks the system with
 * request code 1. The activity forwards the system's answer to onRequestPermissionsResult.
 */
package com.telvitor.ble_datatrans.ui;

import android.Manifest;

import java.lang.ref.WeakReference;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

abstract class PermissionHelper {
	
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	static String[] getPermissions() {
		return LOCATION_PERMISSIONS;
	}

	/**
	 * Only request code 1 is handled. After a denial, a false rationale check means the user chose
	 * not to be asked again, and that case gets its own handler.
	 */
	static void onRequestPermissionsResult(DeviceScanActivity activity, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.startScanWithPermission();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
					activity.onLocationNeverAskAgain();
				} else {
					activity.onLocationDenied();
				}
				break;
			}
		}
	}

	static void requestPermissions(DeviceScanActivity activity) {
		String[] permissions = LOCATION_PERMISSIONS;
		if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
			activity.startScanWithPermission();
			return;
		}
		if (PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
			activity.showRationaleForLocation(new RationaleCallback(activity));
			return;
		}
		ActivityCompat.requestPermissions(activity, permissions, 1);
	}

	/**
	 * Holds the activity weakly so a pending rationale does not keep a closed screen alive;
	 * proceed and cancel do nothing once it is gone.
	 */
	private static final class RationaleCallback implements PermissionRequest {

		private final WeakReference activityRef;

		@Override
		public void proceed() {
			DeviceScanActivity target = (DeviceScanActivity) activityRef.get();
			if (target == null) {
				return;
			}

			ActivityCompat.requestPermissions(target, PermissionHelper.getPermissions(), 1);
		}

		@Override
		public void cancel() {
			DeviceScanActivity target = (DeviceScanActivity) activityRef.get();
			if (target == null) {
				return;
			}

			target.onLocationDenied();
		}

		private RationaleCallback(DeviceScanActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

	}
}
