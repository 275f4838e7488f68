/*
 * Shows the connected device's address, battery level, model name, version and time. onCreate
 * caches the address, registers dataReceiver and finds the characteristics. Once the view exists,
 * startPolling runs a short timer that writes a time frame and then issues three reads, one per
 * tick. Each response arrives as a broadcast, is mapped by UUID to a message code and is shown
 * through uiHandler. The time display parses lastData, the frame written at step 0, not the bytes
 * that come back.
 */
package general;

import app.bluetooth2.LeProxy;
import ble2.BleUuids;
import ble2.TimeFrames;
import app.gatt.GattUuids;
import com.telvitor.ble_datatrans.R;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for displaying basic device info, like MAC address, device model,
 * version, battery level and device time.
 */
public class DeviceInfoFragment extends Fragment {

	private TextView dataView, addressView, batteryView, modelView, versionView;

	/**
	 * Set only when the time-frame write returns true; bindViews and message 4 both parse it.
	 */
	private byte[] lastData = null;
	private int batteryLevel;
	private String address = null, modelName = null, versionName = null;

	private LeProxy manager;

	private BluetoothGattCharacteristic readCharacteristic = null,
			writeCharacteristic = null,
			notifyCharacteristic = null,
			commandCharacteristic = null;

	private Timer pollTimer = null; // runs every 100ms

	// handles received data from different characteristics
	private final Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 1: 
					byte[] data = (byte[])(msg.obj);         	 	 	 
				    // Byte 1 is read as unsigned and ORed with 0, so a byte of 0xFA shows as 250%.
				    batteryLevel = 0x00 << 8 | (data[1] & 0xff);				   			    
					batteryView.setText(String.valueOf(batteryLevel) + "%");	
					break;
				case 2:
					modelName = new String((byte[])msg.obj);
					modelView.setText(modelName);
					break;
				case 3:
					versionName = new String((byte[])msg.obj);
					versionView.setText(versionName);
					break;
				case 4:
					// The received bytes are not used; the text comes from the frame this fragment
					// last wrote.
					dataView.setText(TimeFrames.parseTimeFrame(lastData));
					break;
			}
		}

	};

	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("LeProxy.ACTION_DATA_AVAILABLE".equals(action)) {
				String uuid = intent.getStringExtra("LeProxy.EXTRA_UUID");
				byte[] data = intent.getByteArrayExtra("LeProxy.EXTRA_DATA");
				// A UUID that matches none of the branches leaves what at 0, and the handler
				// ignores it.
				Message msg = new Message();
	
				// Responses to polling steps 1 to 3 arrive here: the battery read on
				// characteristic 6, then model, then version. The step 0 write shares UUID 5 with
				// the time branch.
				if (GattUuids.modelCharUuid.toString().equals(uuid)) {
					msg.what = 2; // model name
				}
				else if (GattUuids.versionCharUuid.toString().equals(uuid)){
					msg.what = 3; // version
				}
				else if (BleUuids.secondaryCharUuids[6].toString().equals(uuid)){
					msg.what = 1; // battery level
				}
				else if (BleUuids.secondaryCharUuids[5].toString().equals(uuid)){
					msg.what = 4; // time char 
				}
				 
				msg.obj = data;
				uiHandler.sendMessage(msg);
			}

		}
	};

	public DeviceInfoFragment() {
		super();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frg_dev_infos, container, false);
		bindViews(v);
		// manager is set in onCreate, which runs before this method.
		if (manager.isConnected()) {
			startPolling();
		}
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelPolling();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
	}

	/**
	 * Public and guarded by the null check, so a second call while polling does not start another
	 * timer.
	 */
	public void startPolling() {
		if (pollTimer == null) {
			pollTimer = new Timer();
			pollTimer.schedule(new TimerTask() {

				int step = 0;

				@Override
				public void run() {
					// Runs on the Timer thread. Steps 0 to 3 each fire once, 100 ms apart after a
					// 30 ms delay, and step 4 stops the timer, so a cycle takes about half a
					// second.
					switch(step) {
						case 0:
							// Skips the time write when characteristic 5 was not found; step still
							// advances to the reads.
							if (readCharacteristic == null) break;
							byte[] data = TimeFrames.buildTimeFrame();
							readCharacteristic.setValue(data);
							if(manager.writeCharacteristic(readCharacteristic)) {
								lastData = data;
							}
							break;
						case 1:
							// writeCharacteristic holds characteristic 6, so this read gets the
							// battery level.
							manager.readGattCharacteristic(writeCharacteristic);
							break;
						case 2:
							manager.readGattCharacteristic(notifyCharacteristic);
							break;
						case 3:
								manager.readGattCharacteristic(commandCharacteristic);
							break;
						// Cancels from inside its own task, which a Timer allows; the field is
						// cleared so polling can be started again.
						default:
							cancelPolling();
							break;
					}
					step++;
				}

			}, 30, 100);	
			
		}

	}

	/**
	 * Safe to call again: a second call finds pollTimer null and does nothing.
	 */
	private void cancelPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	private void bindViews(View v) {
		dataView = (TextView) v.findViewById(R.id.dev_time_str);
		addressView = (TextView) v.findViewById(R.id.mac_addr);
		batteryView = (TextView) v.findViewById(R.id.bat_val);
		modelView = (TextView) v.findViewById(R.id.dev_model);
		versionView = (TextView) v.findViewById(R.id.version_str);

		if (lastData != null) {
			dataView.setText(TimeFrames.parseTimeFrame(lastData));
		}
		
		// Shows the live GATT address; without a GATT it falls back to the address cached in
		// onCreate, which may be null.
		BluetoothGatt gatt = manager.getGatt();
		if (gatt != null) {
			addressView.setText(gatt.getDevice().getAddress());
		} else {
			addressView.setText(address);
		}

		batteryView.setText(String.valueOf(batteryLevel) + "%");
		modelView.setText(modelName);
		versionView.setText(versionName);
	}

	private IntentFilter createFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("LeProxy.ACTION_DATA_AVAILABLE");
		return filter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = LeProxy.getInstance(getActivity());
		BluetoothGatt gatt = manager.getGatt();
		if (gatt != null) {
			address = gatt.getDevice().getAddress();
		}
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, createFilter());
		// Also reads characteristic 7 once. Its UUID matches no branch in the receiver, so its
		// response is not shown.
		loadCharacteristics();
	}

	private void loadCharacteristics() {
		BluetoothGatt gatt = manager.getGatt();
		if (gatt != null) {
			// secondary
			BluetoothGattService svc = gatt.getService(BleUuids.secondaryServiceUuid);
			if (svc != null) {
				readCharacteristic = svc.getCharacteristic(BleUuids.secondaryCharUuids[5]);
				writeCharacteristic = svc.getCharacteristic(BleUuids.secondaryCharUuids[6]);
				BluetoothGattCharacteristic characteristic = svc.getCharacteristic(BleUuids.secondaryCharUuids[7]);
				manager.readGattCharacteristic(characteristic);
			}
			// info 
			svc = gatt.getService(GattUuids.infoServiceUuid);
			if (svc != null) {
				notifyCharacteristic = svc.getCharacteristic(GattUuids.modelCharUuid);
				commandCharacteristic = svc.getCharacteristic(GattUuids.versionCharUuid);
			}
		}
	}

}
