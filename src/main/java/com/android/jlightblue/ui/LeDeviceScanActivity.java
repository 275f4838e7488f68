/*
 * Drives a BLE scan screen: a repeating timer restarts the scan, scan callbacks fill a device
 * list, and tapping a device opens the activity held in controlActivityClass. Scanning begins only
 * when the location permission path reaches onLocationGranted, which passes startScanTimer on.
 * That path runs on every resume and pull-to-refresh. On each tick the timer thread reattaches the
 * scan listener and posts message 233, and ScanHandler then ages the list timestamps and starts
 * the scanner. Results reach deviceAdapter through runOnUiThread, and the scan-stopped callback
 * posts 234 to end the refresh spinner; onStop and back cancel the timer and stop scanning.
 */
package com.android.jlightblue.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ble.ui.DeviceListAdapter;
import base.BaseActivity;
import ble3.BeaconInfo;
import ble.BleScanner;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.LargeMtuActivity;
import com.telvitor.ble_datatrans.ui.PreferencesActivity;
import app.bluetooth.BleDevice;
import app.util.HexUtil;
import permissions.dispatcher.PermissionRequest;
import app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/*
** Description: display BLE scan results.
 */
public class LeDeviceScanActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
	private SwipeRefreshLayout swipeRefresh;
	private ListView listView;

	/**
	 * The same scanner instance is started, stopped and given the listener from the timer tick,
	 * the list click and stopScanning.
	 */
	private final BleScanner scanner = BleScanner.getInstance();

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished screen
	 * alive; only messages 233 and 234 are handled.
	 */
	private Handler handler = new ScanHandler(new WeakReference<>(this));
	/**
	 * Non-null only while the scan cycle runs: startScanTimer checks it to avoid a second timer,
	 * and stopScanning cancels and clears it.
	 */
	private Timer scanTimer;
	private DeviceListAdapter deviceAdapter;
	/**
	 * Read in onCreate to pick the title; when null or matching neither known class, the
	 * data-transmission title is used.
	 */
	public static Class controlActivityClass;	// activity opened when a device is selected

	//implementation BleScanner.ScanListener
	private final BleScanner.ScanListener scanCallback = new BleScanner.ScanListener() {
		@Override
		public void onScanStarted() {
		}

		@Override
		public void onScanStopped() {
			// The spinner change is posted to the handler as message 234, so it runs on the
			// handler's thread whatever thread calls this.
			handler.sendEmptyMessage(234);
		}

		//scan results triggered callback.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// The lookup and the list change both run together on the UI thread through
			// runOnUiThread. A known device that is not active is neither re-added nor
			// updated.
			runOnUiThread(() -> {
				BleDevice bleDevice = deviceAdapter.findByAddress(device.getAddress());
				if (bleDevice == null)
					addDevice(device, rssi, scanRecord);
				else if (bleDevice.isActive())
					updateDevice(bleDevice, rssi);
			});
		}

		// add a BluetoothDevice
		private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// A new entry keeps the first rssi and the raw scan record that the click and
			// long-click handlers read later.
			deviceAdapter.addDevice(new BleDevice(device, rssi, scanRecord));
			deviceAdapter.notifyDataSetChanged();
		}

		// update the rssi of a known device
		private void updateDevice(BleDevice bleDevice, int rssi) {
			bleDevice.updateRssi(rssi);
			deviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onScanFailed(int errorCode) {

		}
	};



	/**
	 * Returns "V" plus the package versionName, so versionName "1.2" gives "V1.2"; if the lookup
	 * fails, the empty string is returned.
	 */
	private String getVersionLabel()
	{
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = "V" + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;

	}


	// check BLE support
	private void checkBleSupport()
	{
		// finish() does not return from onCreate, so initViews still runs after this on devices
		// without BLE.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			ToastUtils.showToastResId(this, R.string.ble_not_supported);
			finish();
		}
	}

	// initialize views
	private void initViews() {
		TextView version = findViewById(R.id.swipe_target_version);
		version.setText(getVersionLabel());
		swipeRefresh = findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);

		listView = findViewById(R.id.list_device);
		// The adapter must already exist here, which is why onCreate builds deviceAdapter before
		// calling initViews.
		listView.setAdapter(deviceAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
	}

	// list item click: open the target activity for the device
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// stop scanning...
			setScanning(false);

			final BleDevice bleDevice = deviceAdapter.getItem(position);
			// The three extras carry the display name, address and raw scan record bytes under
			// these fixed keys.
			final Intent intent = new Intent(LeDeviceScanActivity.this, controlActivityClass);
			intent.putExtra("com.android.jlightblue.EXTRA_NAME", bleDevice.getDisplayName(LeDeviceScanActivity.this));
			intent.putExtra("com.android.jlightblue.EXTRA_ADDRESS", bleDevice.getAddress());
			intent.putExtra("com.android.jlightblue.EXTRA_SCAN_RECORD", bleDevice.getScanRecord().getBytes() );
			startActivity(intent);
		}
	};

	// list item long click: show scan record details
	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final BleDevice bleDevice = deviceAdapter.getItem(position);
			showDeviceDialog(bleDevice);
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	};


	// scan start/stop
	private void setScanning(boolean enable) {
		scanner.setScanning(enable);
	}


	// show ble device info
	private void showDeviceDialog(BleDevice bleDevice)
	{
		BeaconInfo info = bleDevice.getScanRecord();
		StringBuilder sb = new StringBuilder();
		// An exception while formatting keeps the text built so far, and the dialog is still shown
		// with it.
		try
		{
			sb.append("Address: " + bleDevice.getAddress() + "\n\n");
			sb.append("[ "+ HexUtil.toHexString(info.getBytes()) + " ]\n\n");
			sb.append(info.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		TextView tv = new TextView(this);
		tv.setText(sb.toString());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 /*sp*/);
		// Padding is in raw pixels, unlike the text size, which is in sp.
		int p = 32; //px
		tv.setPadding(p, p, p, p);
		//start dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ble_device_sr_info_dialog_title);
		builder.setView(tv);
		builder.setNegativeButton(R.string.dismiss, null);
		builder.show();
	}

	// request location permission
	private void requestLocationPermission()
	{
		LocationPermissions.requestLocationPermission(this);
	}

	// scanner Timer
	private void startScanTimer() {
		// The null check keeps repeated resumes and refreshes from stacking timers.
		if (scanTimer == null) {
			scanTimer = new Timer();
			// First run after 100 ms, then every 60 * 100 = 6000 ms, the same 6000 that
			// ScanHandler passes to refreshTimestamps.
			scanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread: the listener is set again on each tick because
					// stopScanning clears it, and the scan start is handed to the handler as
					// message 233.
					scanner.setListener(scanCallback);
					handler.sendEmptyMessage(233);
				}
			}, 100, 60 * 100);
		}
	}

	// Permission callbacks
	public void onLocationDenied() {
		Log.e("LeDeviceScanActivity", "onLocationDenied()");
	}

	public void onLocationNeverAskAgain() {
		Log.e("LeDeviceScanActivity", "onLocationNeverAskAgain()");
		// With no further system prompt possible, the user is shown showPermissionDialog instead.
		showPermissionDialog();
	}


	public void onLocationGranted()
	{
		// startScanTimer is passed as the callback of BleScanner.requestPermissions; nothing is
		// started here when ensurePermissions returns false.
		if (BleScanner.ensurePermissions(this))
		{
			BleScanner.requestPermissions(this, this::startScanTimer);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// close the screen when the request was cancelled
		if (requestCode == 233 && resultCode == RESULT_CANCELED) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public void onBackPressed() {
		// Stopping before calling super keeps the scanner and timer from outliving the screen
		// being left.
		stopScanning();
		super.onBackPressed();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_scan);

		deviceAdapter = new DeviceListAdapter(this);

		// title
		if (DeviceControlActivity.class.equals(controlActivityClass)) {
			getSupportActionBar().setTitle("OAD");
		}
		else if (LargeMtuActivity.class.equals(controlActivityClass)) {
			getSupportActionBar().setTitle(R.string.activity_label_large_mtu);
		} else {
			getSupportActionBar().setTitle(R.string.activity_label_data_transmission);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		checkBleSupport(); //Check Bluetooth Exist

		initViews(); //Xml Initialize
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_scan_ble_device, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				PreferencesActivity.start(this);
				break;

			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.reverse_list:
				// After sorting, the view jumps to the first row; the jump is skipped when the
				// list is empty.
				deviceAdapter.sortDevices();
				if (deviceAdapter.getCount() > 0)
				listView.setSelection(0);
				break;
		}

		// Every branch, including the handled ones, still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}




	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1006 goes to the permission scanner. Every other code goes to LocationPermissions, which
		// ignores all codes except 2.
		if (requestCode == 1006)
			app.ble.scan.BleScanner.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		else
			LocationPermissions.handlePermissionResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reruns the permission check, which is how scanning restarts after onStop has
		// cancelled it.
		requestLocationPermission();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the list here means a returning user starts from an empty list, which the next
		// resume's scan refills.
		stopScanning();
		deviceAdapter.clearDevices();
	}



	private void stopScanning() {
		// The timer is cancelled first, so no later tick can set the listener again after it is
		// cleared below.
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		setScanning(false);
		scanner.setListener(null);
	}

	public void showRationaleForLocation(PermissionRequest callback) {
		// proceed leads to the system permission request and cancel to onLocationDenied, through
		// the RationaleCallback built in LocationPermissions.
		Log.e("LeDeviceScanActivity", "showRationaleForLocation()");
		//dialog
		showAlert(R.string.ask_location_permission_title, R.string.ask_location_permission_why,
				(dialog, which) -> callback.proceed(), (dialog, which) -> callback.cancel());
	}

	@Override
	public void onRefresh() {
		// Empties the list and reruns the permission path; while a timer exists, startScanTimer
		// adds no second one, and the spinner ends on the next scan-stopped callback.
		deviceAdapter.clearDevices();
		requestLocationPermission();
	}

	private static class ScanHandler extends Handler
	{
		WeakReference activityRef;

		ScanHandler(WeakReference ref) {
			activityRef = ref;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// A collected activity means the message arrived after the screen was gone, so the
			// message is dropped.
			LeDeviceScanActivity activity = (LeDeviceScanActivity) activityRef.get();
			if (activity == null)
				return;
			switch (msg.what)
			{
				case 233:
					// Ages entries with the 6000 ms timer period before starting the next scan.
					activity.deviceAdapter.refreshTimestamps(6000l);
					activity.setScanning(true);
					break;

				case 234:
					// Ends the pull-to-refresh spinner that onRefresh started.
					activity.swipeRefresh.setRefreshing(false);
					break;
			}
		}
	}

}
