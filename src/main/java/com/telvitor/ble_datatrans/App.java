/*
 * Sets up process-wide state at startup: logging switches and the BLE encoding flag come from the
 * debug build flag and saved preferences, then the shared initializer runs. A registered lifecycle
 * callback adds each activity to activities when it is created and removes it when it is
 * destroyed.
 */
package com.telvitor.ble_datatrans;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.ble.util.PrefsUtils;

import app.update.FileLogger;

import initializer.AppInitializer;

import app.bluetooth2.LeProxy;

public class App extends Application {
	
	/**
	 * Holds activities created but not yet destroyed, in creation order; only the lifecycle
	 * callback below writes to it.
	 */
	private final List<Activity> activities = new ArrayList<>();
	
	public static boolean debuggable;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Console logging follows the manifest debug flag; save_log defaults to true, so file
		// logging stays on until that preference is saved as false.
		FileLogger.enabled = debuggable = isDebuggable();
		FileLogger.fileLoggingEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("save_log", true);
		FileLogger.initWriter(getApplicationContext());
		// Encoding stays off unless the encode preference was saved as true.
		LeProxy.encodingEnabled = PrefsUtils.getPrefBoolean(this, "encode", false);
		
		AppInitializer appInitializer = AppInitializer.getInstance();
		appInitializer.init(getApplicationContext());
		
		registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
	}
	
	private boolean isDebuggable() {
		try {
			// Nonzero only when FLAG_DEBUGGABLE is set; any exception falls through to false.
			return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private final ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityStopped(Activity activity) {
		}
		
		@Override
		public void onActivityStarted(Activity activity) {
		}
		
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
		
		@Override
		public void onActivityResumed(Activity activity) {
		}
		
		@Override
		public void onActivityPaused(Activity activity) {
		}
		
		@Override
		public void onActivityDestroyed(Activity activity) {
			Log.e("App", "onActivityDestroyed() - " + activity.getClass().getSimpleName());
			activities.remove(activity);
		}
		
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Log.i("App", "onActivityCreated() - " + activity.getClass().getSimpleName());
			activities.add(activity);
		}
	};
}
