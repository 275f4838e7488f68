/*
 * Runs a BLE send/receive test screen: the user enters a HEX or ASCII payload and either sends it
 * once or loops it, and incoming data is counted, optionally logged, and turned into rates.
 * Looping is chained: startSending issues the first write, and each completed write reported to
 * gattListener issues the next one after intervalMs, for as long as sendTimer is non-null.
 * Received bytes are posted to receiveThread, and onDataReceived decodes and counts them there
 * before posting redraws to uiHandler. A one-second rate timer reads and resets the window
 * counters under a lock on the fragment. statusReceiver reacts to disconnects, MTU changes and
 * service discovery.
 */
package app.beacon.ui;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.beacon.storage.TxHistoryStore;
import app.gatt.GattUuids;
import app.firmware2.ImageHeader;
import app.res.R;
import app.update.HexInputWatcher;
import app.update.MessageThread;
import app.util.ToastUtils;
import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;
import ble3.BleGattCallback;
import app.util.HexUtil;
import com.ixreno.api.EncodeUtil;
import com.telvitor.base_lib.ui.HexInputActivity;
import logview.LogAdapter;
import ui.dialog.TxHistoryDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleSendFragment extends Fragment implements View.OnClickListener {

	/**
	 * Message codes handled by UiHandler: MESSAGE_TIME redraws the tx total, MESSAGE_RATE carries
	 * rx and tx rates in arg1 and arg2, RX_DATA redraws the rx total, and RX_DATA2 also appends
	 * the log string carried in obj.
	 */
	private static final int MESSAGE_TIME = 1002;
	private static final int MESSAGE_RATE = 1003;
	private static final int RX_DATA = 1004;
	private static final int RX_DATA2 = 1005;

	private static final int REQUEST_HEX_INPUT = 11;

	private ListView logList;
	private TextView rxTotalView, txTotalView, hexLengthView, txRateView, resetView, extraView, rxRateView;
	private EditText inputText, intervalText, mtuText;
	private ImageView historyView;
	private CheckBox asciiCheck, loopCheck, encryptCheck, logCheck;
	private Button sendButton;

	/**
	 * Non-null only between startSending and stopSending; sendOnce and resetCounters do nothing
	 * while it is set.
	 */
	private Timer sendTimer;
	private Timer measureTimer; // 测量发送和接收速度
	/**
	 * Started in onCreateView and quit in onDestroyView; received payloads are posted here, so
	 * decoding and counting happen off the GATT callback thread.
	 */
	private MessageThread receiveThread;

	private LogAdapter logAdapter;
	/**
	 * Set by sendOnce or startSending before the write; gattListener adds its length to the
	 * counters each time a write completes.
	 */
	private byte[] sendData;
	private BeaconLeManager bleManager;

	private HexInputWatcher inputWatcher;

	/**
	 * Restored from preferences in onCreate and replaced after a successful MTU change; input
	 * limits use mtu - 3 bytes, or mtu - 6 when encryption is on.
	 */
	private int mtu = 251;

	private long rxTotal, txTotal; // 接收和发送的总字节数
	private long intervalMs = 2;
	private int sentInBurst; // 测速周期内发送的字节数
	private int rxInWindow; // 测速周期内接收的字节数
	private EncodeUtil decoder = new EncodeUtil();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initViews relies on logAdapter and inputWatcher, which onCreate has already built; each
		// registration made here is undone in onDestroyView.
		View root = inflater.inflate(R.layout.fragment_ble_send, container, false);
		initViews(root);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, BeaconLeManager.createIntentFilter());
		startRateTimer();
		bleManager.addCallback(gattListener);
		receiveThread = new MessageThread((bin) -> onDataReceived(bin));
		receiveThread.start();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		receiveThread.quitLooper();
		bleManager.removeCallback(gattListener);
		logAdapter.clearMessages();
		// Clearing the loop flag stops gattListener from chaining further writes after the view is
		// gone.
		stopSending();
		cancelRateTimer();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_HEX_INPUT) {
				String s = data.getStringExtra("extra_hex_string");
				inputText.setText(s);
				// Odd-length hex rounds up to a whole byte, e.g. "ABC" gives quotient 1 and
				// remainder 1, so 2 bytes.
				int remainder = s.length() % 2;
				int quotient = s.length() / 2;
				int numOfByte = remainder == 0 ? quotient : quotient + 1;
				hexLengthView.setText(String.valueOf(numOfByte));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputWatcher = new HexInputWatcher();
		bleManager = BeaconLeManager.getInstance(getContext());
		// The MTU must be loaded before initViews, which uses it to set the input length limits.
		mtu = BeaconPreferences.getInt(getContext(), "mtu_size", mtu);

		logAdapter = new LogAdapter(getContext());
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.history) {
			showHistory();
		} else if (id == R.id.extra) {
			if (bleManager.isConnected()) {
				applyMtu();
			} else {
				ToastUtils.showToastResId(getActivity(), R.string.disconnected_tip);
			}
		} else if (id == R.id.reset) {
			resetCounters();
		} else if (id == R.id.send) {
			if (bleManager.isConnected()) {
				sendOnce();
			} else {
				ToastUtils.showToastResId(getActivity(), R.string.disconnected_tip);
			}
		}
	}

	private void initViews(View root) {
		logList = root.findViewById(R.id.log_list);
		logList.setDividerHeight(0);
		logList.setAdapter(logAdapter);

		rxTotalView = root.findViewById(R.id.rx_total);
		txTotalView = root.findViewById(R.id.tx_total);
		hexLengthView = root.findViewById(R.id.hex_length);
		txRateView = root.findViewById(R.id.tx_rate);
		resetView = root.findViewById(R.id.reset);
		extraView = root.findViewById(R.id.extra);
		rxRateView = root.findViewById(R.id.rx_rate);
		inputText = root.findViewById(R.id.input_text);
		intervalText = root.findViewById(R.id.interval_text);
		mtuText = root.findViewById(R.id.mtu_text);
		asciiCheck = root.findViewById(R.id.ascii_checkbox);
		loopCheck = root.findViewById(R.id.loop_checkbox);
		encryptCheck = root.findViewById(R.id.encrypt_checkbox);
		historyView = root.findViewById(R.id.history);
		sendButton = root.findViewById(R.id.send);
		logCheck = root.findViewById(R.id.log_checkbox);

		mtuText.setText(String.valueOf(mtu));
		rxTotalView.setText(String.valueOf(rxTotal));
		txTotalView.setText(String.valueOf(txTotal));

		// The listener is attached before setChecked(isAscii), so a stored true fires
		// checkListener and applyAsciiMode runs again; a stored false leaves the box unchanged and
		// fires nothing.
		asciiCheck.setOnCheckedChangeListener(checkListener);
		encryptCheck.setOnCheckedChangeListener(checkListener);
		boolean isAscii = BeaconPreferences.getBoolean(getContext(), "is_ascii", false);
		int mode = isAscii ? 1 : 0; // 1: ASCII, 0: HEX
		inputWatcher.setMode(mode);
		applyAsciiMode(isAscii);
		asciiCheck.setChecked(isAscii);

		inputWatcher.setCounterView(hexLengthView);
		inputText.addTextChangedListener(inputWatcher);
		inputText.setText(loadLastInput(isAscii));
		inputText.setOnTouchListener((v, event) -> onInputTouch(v, event));

		intervalText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only values from 0 to 4000 are persisted; an empty field is ignored, and an
				// out-of-range value stays on screen but is not saved.
				if (s.length() > 0) {
					long mills = Long.parseLong(s.toString());
					if (mills >= 0 && mills <= 4000) {
						BeaconPreferences.putLong(getContext(), "send_interval", mills);
					}
				}
			}
		});
		// Setting this text fires the watcher above, which saves the same value back.
		long interval = BeaconPreferences.getLong(getContext(), "send_interval", 20);
		intervalText.setText(String.valueOf(interval));

		sendButton.setOnClickListener(this);
		historyView.setOnClickListener(this);
		resetView.setOnClickListener(this);
		extraView.setOnClickListener(this);
		loopCheck.setOnCheckedChangeListener(checkListener);
	}

	private boolean onInputTouch(View v, MotionEvent event) {
		// HEX 模式下打开十六进制输入界面
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (inputWatcher.getMode() == 0)) {
			Intent intent = new Intent(getContext(), HexInputActivity.class);
			intent.putExtra("extra_hex_string", inputText.getText().toString());
			// The limit is in hex characters, two per byte: with mtu 251 it is (251 - 3) * 2 = 496
			// plain or 490 encrypted. Returning true consumes the touch, so the text field itself
			// does not take the input.
			int maxLength = encryptCheck.isChecked() ? (mtu - 6) * 2 : (mtu - 3) * 2;
			intent.putExtra("extra_max_length", maxLength);
			startActivityForResult(intent, REQUEST_HEX_INPUT);
			return true;
		}
		return false;
	}

	/**
	 * Uses the name of the first entry returned for the given mode as the input text, or an empty
	 * string when the history is empty.
	 */
	private String loadLastInput(boolean isAscii) {
		TxHistoryStore store = new TxHistoryStore(getContext());
		List<ImageHeader> headers = store.loadHistory(1, isAscii);
		store.close();
		if (headers.size() > 0) {
			return headers.get(0).name;
		}
		return "";
	}

	private void showHistory() {
		TxHistoryStore store = new TxHistoryStore(getContext());
		List<ImageHeader> headers = store.loadHistory(1, asciiCheck.isChecked());
		store.close();
		// The dialog opens only when there is history; the chosen entry replaces the input text
		// and passes through inputWatcher.
		if (headers.size() > 0) {
			new TxHistoryDialog(getContext(), headers, new TxHistoryDialog.TxSelectListener() {
				@Override
				public void onTxSelected(String tx) {
					inputText.setText(tx);
				}
			}, inputText).show();
		}
	}

	private void resetCounters() {
		// Counters are cleared only while no loop is running, so a running loop keeps its totals.
		if (sendTimer == null) {
			rxTotal = 0;
			txTotal = 0;
			logAdapter.clearMessages();
			rxTotalView.setText(String.valueOf(rxTotal));
			txTotalView.setText(String.valueOf(txTotal));
		}
	}

	private BleGattCallback gattListener = new BleGattCallback() {
		@Override
		public void onCharacteristicRead(@NonNull String macAddress, @NonNull BluetoothGattCharacteristic characteristic) {
			// Read values take the same path as other received data: receiveThread, then
			// onDataReceived.
			receiveThread.post(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(@NonNull String macAddress, @NonNull BluetoothGattCharacteristic characteristic, int celloData) {
			String readChar = characteristic.getUuid().toString();
			// Only completed writes to the first known characteristic drive the loop.
			if (!readChar.equals(GattUuids.characteristicUuids[0].toString())) {
				return;
			}
			// The payload counts toward txTotal only when celloData is 0; the loop chaining below
			// runs either way.
			if (celloData == 0) {
				txTotal += sendData.length;
				uiHandler.sendEmptyMessage(MESSAGE_TIME);
			}
			// sendTimer acts only as the looping flag; no task is ever scheduled on it. While it
			// is set, each completed write triggers the next write, spaced by intervalMs.
			if (sendTimer != null) {
				// The rate timer reads and resets sentInBurst on its own thread, hence the lock.
				synchronized (BleSendFragment.this) {
					sentInBurst += sendData.length;
				}
			} else {
				return;
			}

			// The sleep blocks this callback thread, so each write starts intervalMs after the
			// previous one completes; an interval of 0 writes at once.
			try {
				Thread.sleep(intervalMs);
				bleManager.writeBytes(sendData, encryptCheck.isChecked());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	private void applyMtu() {
		int mtu;
		try {
			// A parse failure maps to 0, which falls outside 23..251 and shows the invalid-MTU
			// toast; the result of a valid request arrives later as ACTION_MTU_CHANGED.
			mtu = Integer.parseInt(mtuText.getText().toString());
		} catch (NumberFormatException e) {
			mtu = 0;
		}
		if (mtu >= 23 && mtu <= 251) {
			bleManager.requestMtu(mtu);
		} else {
			ToastUtils.showToastResId(getActivity(), R.string.invalid_mtu_tip);
		}
	}

	private void saveHistory(String tx) {
		TxHistoryStore store = new TxHistoryStore(getContext());
		// Each entry stores the current mode, so the history queries can filter by HEX or ASCII.
		ImageHeader header = new ImageHeader(1, System.currentTimeMillis(), tx, asciiCheck.isChecked());
		store.save(header);
		store.close();
	}

	private void appendLog(String log) {
		logAdapter.addMessage(log);
		// Scrolls to the newest log line.
		logList.setSelection(logAdapter.getCount() - 1);
	}

	private void sendOnce() {
		// Ignored while looping, and empty input is ignored. History is saved before the text is
		// encoded; ASCII mode uses String.getBytes with the platform default charset.
		if (sendTimer == null) {
			String tx = inputText.getText().toString();
			if (tx.equals("")) {
				return;
			}
			saveHistory(tx);

			switch (inputWatcher.getMode()) {
			case 0: // HEX
				sendData = HexUtil.hexStringToBytes(tx);
				break;
			case 1: // ASCII
				sendData = tx.getBytes();
				break;
			}
			bleManager.writeBytes(sendData, encryptCheck.isChecked());
		}
	}

	private void startSending() {
		// Only the first write is issued here; gattListener issues the rest as writes complete.
		if (sendTimer != null) {
			return;
		}

		String tx = inputText.getText().toString();
		if (tx.equals("")) {
			return;
		}
		switch (inputWatcher.getMode()) {
		case 0: // HEX
			sendData = HexUtil.hexStringToBytes(tx);
			break;
		case 1: // ASCII
			sendData = tx.getBytes();
			break;
		}
		String intervalStr = intervalText.getText().toString();
		long interval = BeaconPreferences.getLong(getContext(), "send_interval", 20);
		if (!intervalStr.equals("")) { // 有可能被用户手工清空
			// A value from 0 to 4000 replaces the stored interval, and any other number falls back
			// to it; the field is rewritten with the interval actually used.
			int parsed = Integer.parseInt(intervalStr);
			if (parsed >= 0 && parsed <= 4000) {
				interval = parsed;
			}
		}
		saveHistory(tx);
		intervalText.setText(String.valueOf(interval));
		intervalMs = interval;
		// Clears the tx window so the reported rate starts fresh for this loop.
		sentInBurst = 0;
		bleManager.writeBytes(sendData, encryptCheck.isChecked());
		sendTimer = new Timer();
	}

	private void stopSending() {
		if (sendTimer != null) {
			sendTimer.cancel();
			sendTimer = null;
		}
	}

	private void startRateTimer() {
		if (measureTimer == null) {
			measureTimer = new Timer();
			// Fires every second after a one-second delay, on the timer thread. Each rate is the
			// bytes in the window divided by the seconds elapsed, e.g. 3000 rx bytes after 3 ticks
			// shows 1000 Byte/s. At the fifth tick the window resets, so averages cover at most
			// five seconds.
			measureTimer.schedule(new TimerTask() {
				private int ticks;

				@Override
				public void run() {
					synchronized (BleSendFragment.this) {
						ticks++;
						Message message = new Message();
						message.what = MESSAGE_RATE;
						message.arg1 = rxInWindow / ticks;
						message.arg2 = sentInBurst / ticks;
						uiHandler.sendMessage(message);
						if (ticks % 5 == 0) {
							ticks = 0;
							rxInWindow = 0;
							sentInBurst = 0;
						}
					}
				}
			}, 1000, 1000);
		}
	}

	private void cancelRateTimer() {
		if (measureTimer != null) {
			measureTimer.cancel();
			measureTimer = null;
		}
	}

	/**
	 * Limits are counted in characters: ASCII uses one per byte and HEX two. With mtu 23, ASCII
	 * allows 20 plain or 17 encrypted and HEX 40 or 34. The last history entry for the new mode
	 * replaces whatever was typed.
	 */
	private void applyAsciiMode(boolean isAscii) {
		BeaconPreferences.putBoolean(getContext(), "is_ascii", isAscii);
		if (isAscii) {
			inputText.setHint(R.string.ascii_input_hint);
			inputWatcher.setMode(1);
			inputWatcher.setMaxLength(encryptCheck.isChecked() ? mtu - 6 : mtu - 3);
		} else {
			inputText.setHint(R.string.hex_input_hint);
			inputWatcher.setMode(0);
			inputWatcher.setMaxLength(encryptCheck.isChecked() ? (mtu - 6) * 2 : (mtu - 3) * 2);
		}
		inputText.setText(loadLastInput(isAscii));
	}

	private void onDataReceived(byte[] bin) {
		// Runs on receiveThread; when encryption is checked, a null or empty decode result is
		// dropped before any counting.
		if (encryptCheck.isChecked()) {
			bin = decoder.decodeMessage(bin);
		}
		if (bin == null || bin.length == 0) {
			return;
		}
		rxTotal += bin.length;
		// rxInWindow is shared with the rate timer, so it is updated under the same lock.
		synchronized (this) {
			rxInWindow += bin.length;
		}
		if (logCheck.isChecked()) {
			String logString = "";
			// The log format follows the input mode, not the content of the received bytes.
			switch (inputWatcher.getMode()) {
			case 0: // HEX
				logString = HexUtil.bytesToHexString(bin);
				break;
			case 1: // ASCII
				logString = new String(bin);
				break;
			}
			uiHandler.obtainMessage(RX_DATA2, logString).sendToTarget();
		} else {
			uiHandler.sendEmptyMessage(RX_DATA);
		}
	}

	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		// While the loop box is checked, every other control is disabled so the payload, mode, MTU
		// and interval cannot change mid-loop. Checking it starts the loop and unchecking stops
		// it; an encrypt toggle recomputes the limits for the current mode.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			if (id == R.id.loop_checkbox) {
				mtuText.setEnabled(isChecked == false);
				resetView.setEnabled(isChecked == false);
				sendButton.setEnabled(isChecked == false);
				asciiCheck.setEnabled(isChecked == false);
				encryptCheck.setEnabled(isChecked == false);
				inputText.setEnabled(isChecked == false);
				historyView.setEnabled(isChecked == false);
				extraView.setEnabled(isChecked == false);
				intervalText.setEnabled(isChecked == false);
				if (isChecked) {
					startSending();
				} else {
					stopSending();
				}
			} else if (id == R.id.ascii_checkbox) {
				applyAsciiMode(isChecked);
			} else if (id == R.id.encrypt_checkbox) {
				applyAsciiMode(asciiCheck.isChecked());
				BeaconPreferences.putBoolean(getContext(), "is_encrypt", isChecked);
			}
		}
	};

	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; messages that arrive
	 * after it has been collected are dropped.
	 */
	private static class UiHandler extends Handler {

		WeakReference ownerRef;

		UiHandler(BleSendFragment owner) {
			ownerRef = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			BleSendFragment owner = (BleSendFragment) ownerRef.get();
			if (owner == null) {
				return;
			}
			switch (msg.what) {
			case MESSAGE_TIME:
				owner.drawTxTotal();
				break;
			case MESSAGE_RATE:
				owner.updateRates(msg);
				break;
			case RX_DATA:
				owner.drawRxTotal();
				break;
			case RX_DATA2:
				owner.drawRxTotal();
				owner.appendLog(msg.obj.toString());
				break;
			}
		}
	}

	private void updateRates(Message msg) {
		rxRateView.setText(msg.arg1 + "Byte/s");
		txRateView.setText(msg.arg2 + "Byte/s");
	}

	private void drawRxTotal() {
		rxTotalView.setText(String.valueOf(rxTotal));
	}

	private void drawTxTotal() {
		txTotalView.setText(String.valueOf(txTotal));
	}

	/**
	 * The no-argument Handler constructor binds this handler to the looper of the thread that
	 * constructs the fragment.
	 */
	private UiHandler uiHandler = new UiHandler(this);

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered with LocalBroadcastManager in onCreateView. On disconnect, unchecking the
			// loop box goes through checkListener, which stops sending and re-enables the
			// controls.
			String action = intent.getAction();
			switch (action) {
			case ".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED":
				loopCheck.setChecked(false);
				break;
			case ".util.BeaconLeProxy.ACTION_MTU_CHANGED":
				int status = intent.getIntExtra(".util.BeaconLeProxy.EXTRA_MTU_STATUS",
						BluetoothGatt.GATT_FAILURE);
				// On success the new MTU is saved and the input limits are recomputed; on failure
				// only the status is shown.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mtu = intent.getIntExtra(".util.BeaconLeProxy.EXTRA_MTU", mtu);
					BeaconPreferences.putInt(getContext(), "mtu_size", mtu);
					applyAsciiMode(asciiCheck.isChecked());

					String notice = getString(R.string.notice_mtu, mtu);
					ToastUtils.showToast(getActivity(), notice);
				} else {
					String notice = getString(R.string.exception_mtu, status);
					ToastUtils.showToast(getActivity(), notice);
				}
				break;
			case ".util.BeaconLeProxy.ACTION_SERVICES_DISCOVERED":
				Timer timer = new Timer();
				// The first run, 300 ms after discovery, requests the stored MTU; the next run,
				// 100 ms later, cancels the task and its timer.
				timer.schedule(new RateTask(timer), 300, 100);
				break;
			}
		}

	};

	/**
	 * An inner class, so it reads the fragment's current mtu and bleManager when it runs on the
	 * timer thread.
	 */
	private class RateTask extends TimerTask {

		int ticks;
		private final Timer timer;

		RateTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			// A ticks value of 0 marks the first run; every later run stops both the task and its
			// timer.
			if (ticks != 0) {
				cancel();
				timer.cancel();
			} else {
				bleManager.requestMtu(mtu);
			}
			ticks++;
		}

	}
}
