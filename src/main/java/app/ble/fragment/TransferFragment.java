/*
 * Shows a customizable keyboard grid and a list of seek bars for a BLE link, and saves edits to
 * either into their databases. It runs two timers. The send timer posts to uiHandler every 300 ms
 * so the keys flash between two colors while edit mode is on. The data timer writes the latest
 * pendingData through LeProxy every 20 ms. Incoming notification bytes arrive by local broadcast
 * and are shown as hex with a running byte total, but only between onResume and onPause.
 */
package app.ble.fragment;

import app.ble.R;

import app.ble.model.KeyInfo;

import app.ble.model.Settings;

import app.ble.util.LogUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.HexUtil;

import android.app.Activity;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import adc.control.KeyAdapter;

import adc.control.SeekBarAdapter;

import app.bluetooth2.LeProxy;

import db.KeysDatabase;

import db.SeekbarDatabase;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for implementing custom mode: User can customize keyboard and peripheral device
 * operators.
 */
public class TransferFragment extends Fragment {

	private final String TAG = "FragmentCustom";

	/**
	 * Alternated by uiHandler: index 0, 1, 2 picks keyUp, keyDown, keyUp.
	 */
	private final int[] colorIds = new int[] {R.color.keyUp, R.color.keyDown};
	private SeekBarAdapter seekBarAdapter;
	private KeyAdapter keyAdapter;
	private Timer sendTimer;
	/**
	 * Never reset; only its value modulo colorIds.length matters.
	 */
	private int colorIndex;
	/**
	 * Written by the caller and read on the data timer's thread at each tick, so a new array
	 * replaces the payload without restarting the timer.
	 */
	private volatile byte[] pendingData;
	private Timer dataTimer;
	private LeProxy bleManager;
	private TextView dataTextView;
	private TextView byteCountView;
	/**
	 * Total bytes received since the view was last created.
	 */
	private int byteCount;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads three durations from the fragment arguments and joins them into one three-line
	 * message. The message is logged and returned.
	 */
	private String formatInitTimes() {
		final Bundle arguments = getArguments();
		final long connectTime = arguments.getLong("extra_connect_time");
		final long discoverServicesTime = arguments
				.getLong("extra_services_discovered_time");
		final String message = "从开始连接到发现服务的时间："
				+ arguments.getLong("extra_total_time") + "ms"
				+ "\n从开始连接到建立物理连接的时间：" + connectTime + "ms"
				+ "\n从建立物理连接到发现服务的时间：" + discoverServicesTime + "ms";
		LogUtils.logInfo("FragmentCustom", "initTime() - " + message);
		return message;
	}

	private void bindViews(View view) {
		keyAdapter = new KeyAdapter(this);
		final GridView keyboard = view.findViewById(R.id.GridKeyboard);
		keyboard.setAdapter(keyAdapter);

		final ListView listViewSeekbars = view.findViewById(R.id.ListViewSeekbars);
		listViewSeekbars.setAdapter(seekBarAdapter);
		dataTextView = view.findViewById(R.id.data_message);
		byteCountView = view.findViewById(R.id.byte_count);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_transfer, container,
				false);
		bindViews(view);
		// Resets the counter each time the view is rebuilt, for example after returning from the
		// back stack.
		byteCount = 0;
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both timers run on their own threads and would keep firing after the fragment is gone if
		// not cancelled here.
		stopSending();
		stopDataTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on resume and removed on pause, so data received while paused is neither
		// shown nor counted.
		registerReceiver();

	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver();
	}


	/**
	 * Persists every key in the adapter. Nothing is saved if the adapter returns null.
	 */
	public void saveKeys() {
		List<KeyInfo> keys = keyAdapter.getKeys();
		if (keys != null) {
			KeysDatabase keysDB = new KeysDatabase(getActivity());
			for (KeyInfo key : keys) {
				keysDB.saveKey(key);
			}
			keysDB.close();
		}
	}

	public void startSending() {
		// start only if not already running
		if (sendTimer == null) {
			sendTimer = new Timer();
			sendTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					uiHandler.obtainMessage().sendToTarget();
				}
			}, 0, 300);
			keyAdapter.setEditMode(true);
			// Stops the data timer so periodic writes and key flashing never run together.
			stopDataTimer();
		}
	}

	/**
	 * Calling again while the timer runs only swaps the payload, since the timer is created once.
	 */
	public void startDataSending(final byte[] data) {
		pendingData = data;
		if (dataTimer == null) {
			dataTimer = new Timer();
			dataTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// First write after 20 ms, then every 20 ms, on the timer thread.
					bleManager.writeWithDefaultFlag(pendingData);
				}
			}, 20, 20);
		}
	}

	/**
	 * Safe to call when not sending, as from onDestroy. It still resets the keys to the default
	 * color if the adapter exists.
	 */
	public void stopSending() {
		if (sendTimer != null) {
			sendTimer.cancel();
			sendTimer = null;
		}
		if (keyAdapter != null) {
			keyAdapter.setEditMode(false);
			keyAdapter.setAllValue(R.color.keyDefault);
		}
	}

	public void stopDataTimer() {
		if (dataTimer != null) {
			dataTimer.cancel();
			dataTimer = null;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 若点击“确定”按钮
		if (resultCode == Activity.RESULT_OK) {
			// Request code 0 comes from key editing and 1 from seek bar editing. Other codes are
			// ignored.
			switch (requestCode) {
			case 0: // KeySetActivity
				Bundle bundle = data
						.getBundleExtra("com.telvitor.ble_datatrans.ui.KeySetActivity.EXTRA_BUNDLE");
				int keyIndex = bundle.getInt("com.telvitor.ble_datatrans.entity.Key.EXTRA_INDEX");
				String name = bundle.getString("com.telvitor.ble_datatrans.entity.Key.EXTRA_DOWN_DATA");
				String description = bundle.getString("com.telvitor.ble_datatrans.entity.Key.EXTRA_UP_DATA");
				boolean editable = bundle.getBoolean("com.telvitor.ble_datatrans.entity.Key.EXTRA_ROCKER");

				KeyInfo key = (KeyInfo) keyAdapter.getItem(keyIndex);
				// && binds tighter than ||, so a key counts as set if either string is non-empty.
				if (name != null && name.length() > 0
						|| description != null && description.length() > 0) {
					// Pads odd-length text to an even length, for example "ABC" becomes "0ABC".
					if (name != null && name.length() % 2 != 0) {
						name = "0" + name;
					}
					if (description != null && description.length() % 2 != 0) {
						description = "0" + description;
					}

					key.setName(name);
					key.setDescription(description);
					key.setActive(true);
					key.setEditable(editable);

					// 保存数据
					KeysDatabase keysDB = new KeysDatabase(getActivity());
					keysDB.saveKey(key);
					keysDB.close();
				} else {
					// A cleared key is reset in memory only. This branch does not write it to the
					// database.
					key.setActive(false);
					key.setName(null);
					key.setDescription(null);
					key.setEditable(false);
				}

				// 更新视图
				keyAdapter.notifyDataSetChanged();
				break;
			case 1: // SeekBarSetActivity
				bundle = data.getBundleExtra("com.telvitor.ble_datatrans.ui.SeekBarSetActivity.EXTRA_BUNDLE");
				int seekbarIndex = bundle.getInt("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_INDEX");
				String startText = bundle.getString("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MIN");
				String endText = bundle.getString("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MAX");
				Settings seekbar = (Settings) seekBarAdapter
						.getItem(seekbarIndex);
				seekbar.setMaxText(endText);
				seekbar.setMinText(startText);
				seekBarAdapter.notifyDataSetChanged();

				// 保存数据
				SeekbarDatabase seekbarDB = new SeekbarDatabase(getActivity());
				seekbarDB.saveSeekbar(seekbar);
				seekbarDB.close();

				break;
			}
		} else {
			// Any result other than OK lands here, whatever the request code.
			LogUtils.logError(TAG, "SeekBar set: resultCode = " + resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void registerReceiver() {
		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		}
		// Must be paired with the unregister in onPause, which skips unregistering if no manager
		// was obtained.
		broadcastManager.registerReceiver(dataReceiver, createReceiverFilter());
	}

	private void unregisterReceiver() {
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(dataReceiver);
		}
	}

	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("LeProxy.ACTION_NOTIFY_DATA".equals(action)) {
				final byte[] data = intent.getByteArrayExtra("LeProxy.EXTRA_DATA");
				if (data != null) {
					// For example, two broadcasts of 4 and 6 bytes give 10. Only the latest
					// packet's hex stays on screen.
					byteCount += data.length;
					dataTextView.setText(HexUtil.bytesToHex(data));
					byteCountView.setText(String.valueOf(byteCount));
				}
			}
		}
	};

	/**
	 * Listens for only the one notify action checked in dataReceiver.
	 */
	private static IntentFilter createReceiverFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("LeProxy.ACTION_NOTIFY_DATA");
		return intentFilter;
	}

	/**
	 * Cycles the key colors while the send timer is running.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Timer ticks still arrive after edit mode ends until the timer is cancelled. This
			// check makes those ticks do nothing.
			if(keyAdapter.isEditMode()){
				keyAdapter.setAllValue(colorIds[(colorIndex++) % colorIds.length]);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before any timer can use it in startDataSending.
		bleManager = LeProxy.getInstance(getActivity());
		seekBarAdapter = new SeekBarAdapter(this);

		// The returned text is discarded, so only the log entry remains.
		formatInitTimes();

	}
}
