/*
 * Runs the location permission flow for LeDeviceScanActivity under request code 2.
 * requestLocationPermission reports an existing grant, shows a rationale first, or asks the system
 * directly. The answer comes back through the activity to handlePermissionResult, which turns it
 * into onLocationGranted, onLocationDenied or onLocationNeverAskAgain.
 */
package com.android.jlightblue.ui;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

//Application permission check
abstract class LocationPermissions
{
	private static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};


	static String[] getLocationPermissions()
	{
		return locationPermissions;
	}

	static void handlePermissionResult(LeDeviceScanActivity activity, int requestCode, int[] grantResults) {
		// Only code 2 belongs to this flow; the activity routes every code but 1006 here.
		if (requestCode != 2)
			return;

		// Every entry must be granted; otherwise, an allowed rationale means a plain denial, and
		// no rationale means the user chose never to be asked again.
		if (PermissionUtils.verifyPermissions(grantResults)) {
			activity.onLocationGranted();
		} else {
			if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
				activity.onLocationDenied();
			} else {
				activity.onLocationNeverAskAgain();
			}
		}
	}

	// ask for location permission check
	static void requestLocationPermission(LeDeviceScanActivity activity)
	{
		if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
			activity.onLocationGranted();
		}
		else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
			activity.showRationaleForLocation(new RationaleCallback(activity));
		}
		else {
			ActivityCompat.requestPermissions(activity, locationPermissions, 2);
		}
	}

	private static final class RationaleCallback implements PermissionRequest
	{
		/**
		 * Weak, so a pending rationale dialog does not keep the activity alive; both methods do
		 * nothing once it is gone.
		 */
		private final WeakReference activityRef;

		private RationaleCallback(LeDeviceScanActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			final LeDeviceScanActivity activity = (LeDeviceScanActivity) activityRef.get();
			if (null == activity) return;
			ActivityCompat.requestPermissions(activity, getLocationPermissions(), 2);
		}

		@Override
		public void cancel() {
			final LeDeviceScanActivity activity = (LeDeviceScanActivity) activityRef.get();
			if (null == activity) return;
			activity.onLocationDenied();
		}
	}
}
