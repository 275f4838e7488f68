/*
 * Shows data received on four GATT characteristics and sends hex or ASCII input to one of them,
 * either once or repeatedly on a timer. onCreate looks up the LeProxy singleton, the channel
 * labels and the characteristics, and registers dataReceiver. Incoming data is filtered by rxMask,
 * formatted, kept in a rolling list and drawn through uiHandler. Sends go to the lowest channel
 * set in txMask, and the txMask listener keeps only one box checked. Counters and the message list
 * live in fields, so they outlive view recreation and are redrawn by initViews.
 */
package general;

import app.util.ToastUtils;
import app.ble.util.LogUtils;
import app.update.HexInputWatcher;
import app.bluetooth2.LeProxy;
import ble2.BleUuids;
import app.util.HexUtil;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for sending and receiving data over the four secondary
 * channels.
 */
public class CommFragment extends Fragment {

	private TextView rxCountView, rxDataView, txCountView;
	private EditText inputField, intervalField;
	private CheckBox periodicBox, asciiBox;
	private Button sendButton;

	/**
	 * Byte totals; initViews redraws them when a new view is built, and resetCounters sets both to
	 * zero.
	 */
	private int rxCount, txCount;
	/**
	 * Bit i stands for channel i: rxMask picks which channels are shown and txMask picks which one
	 * is written.
	 */
	private int rxMask, txMask;
	private HexInputWatcher inputWatcher;

	private CheckBox[] rxChannelBoxes = new CheckBox[4], 
			txChannelBoxes = new CheckBox[4];

	private int mode = 0; // 0: hex input, 1: ascii input

	private LeProxy bleManager;

	private String[] channelNames = new String[4];

	/**
	 * Holds at most 100 formatted strings, oldest first; each string is one received notification.
	 */
	private List messages = new ArrayList();

	/**
	 * Indexed by channel; an entry stays null when there is no GATT or the service or
	 * characteristic was not found, and both send paths check for this.
	 */
	private BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[4];

	/**
	 * Non-null only while periodic sending runs; startTx tests it so a second timer is never
	 * started.
	 */
	private Timer txTimer = null;

	/**
	 * The no-argument Handler posts to the thread that created the fragment. This lets the TxTask
	 * timer thread request view updates without touching views itself. what 1 rebuilds the RX text
	 * from the whole list; what 2 adds arg1 to the TX count and refreshes it.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					rxCountView.setText(String.valueOf(rxCount));
					StringBuffer stb = new StringBuffer();
					for (int i=0; i<messages.size(); i++) {
						stb.append((String) messages.get(i));
					}
					rxDataView.setText(stb.toString());
					break;
				case 2:
					// TxTask passes the payload length in arg1. The send button already adds to
					// txCount and then sends an empty message, so its arg1 of 0 only refreshes the
					// view.
					txCount += msg.arg1;
					txCountView.setText(String.valueOf(txCount));
					break;
			}
		}

	};

	/**
	 * Runs on the main thread, so the shared list and counters change on the same thread the
	 * handler reads them on.
	 */
	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("LeProxy.ACTION_DATA_AVAILABLE".equals(action)) {
				String uuid = intent.getStringExtra("LeProxy.EXTRA_UUID");
				
				// channel index from the 16-bit part of the UUID (0x2001..0x2004)
				int idx = Integer.valueOf(uuid.substring(4, 8), 16) - 0x2001;
				// Characteristics outside 0x2001..0x2004 produce an index outside 0..3 and are
				// dropped.
				if(idx < 0 || idx > 3) {
					return;
				}
				// For example, with rxMask 0b0101 and idx 2, (5 >> 2) & 1 = 1, so channel 2 is
				// shown.
				int rxFiter = (rxMask >> idx) & 0x01;
				
				if(rxFiter == 1) {
					byte[] data = intent.getByteArrayExtra("LeProxy.EXTRA_DATA");
					rxCount += data.length;
					StringBuilder message = new StringBuilder();
					message.append(channelNames[idx]).append('[');
					// The format follows the current input mode, so the ASCII box controls how
					// both sent and received bytes are shown.
					if (mode == 1) {
						try {
							message.append(new String(data, "ascii"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						message.append(HexUtil.bytesToHex(data));
					}
					message.append("]\n");
					// When 100 entries are already held, the oldest is dropped before adding, so
					// the size never goes above 100.
					if (messages.size() < 100) {
						messages.add(message.toString());
					} else {
						messages.remove(0);
						messages.add(message.toString());
					}
					// Triggers a rebuild of the whole RX text from the list.
					uiHandler.sendEmptyMessage(1);
				}
			}

		}
	};

	private final View.OnClickListener sendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_send:
					final byte[] payload = toBytes(inputField.getText().toString());
					if (payload != null) {
						// An empty TX mask is caught first; otherwise findEnabledChannel would
						// return -1.
						if(txMask == 0) {
							ToastUtils.showToastResId(getActivity(), R.string.msg_channel_unavail);
							return;
						}
						// The lowest set bit of txMask wins, which is the only set bit as long as
						// the txMask listener holds the mask to one channel.
						int channel = findEnabledChannel();
						if(channel != -1 && characteristics[channel] != null) {
							characteristics[channel].setValue(payload);
							bleManager.writeCharacteristic(characteristics[channel]);
							// The count is increased here, so message 2 only repaints the view.
							txCount += payload.length;
							uiHandler.sendEmptyMessage(2);
						} else {
							ToastUtils.showToastResId(getActivity(), R.string.msg_channel_unavail);
							return;
						}
					} else {
						ToastUtils.showToastResId(getActivity(), R.string.msg_input_err);
					}
					break;
			}
		}
	};

	private final CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.btn_periodic:
					// When startTx fails a check it unchecks this box, which runs this listener
					// again with false; stopTx then does nothing because no timer exists.
					if (isChecked) {
						startTx();
					} else {
						stopTx();
					}
					break;
				case R.id.cb_ascii:
					// Clears the field because text typed in one mode does not parse in the other.
					inputField.setText("");
					if (isChecked) {
						mode = 1;
						// 20 ASCII characters and 40 hex digits both come to 20 bytes.
						inputWatcher.setMaxLength(20);
						inputField.setHint(R.string.hint_ascii_mode);
					} else {
						mode = 0;
						inputWatcher.setMaxLength(40);
						inputField.setHint(R.string.hint_hex_mode);
					}
					inputWatcher.setMode(mode);
					break;
			}
		}
	};

	/**
	 * Checking one box unchecks the other boxes, and each uncheck runs this listener again to
	 * clear that box's bit, so txMask ends with a single bit set.
	 */
	private final CompoundButton.OnCheckedChangeListener txMaskListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			for (int i=0; i<txChannelBoxes.length; i++) {
				if (buttonView == txChannelBoxes[i]) {
					if(isChecked) {
						txMask = txMask | (1 << i);
					} else {
						txMask = txMask & (~(1 << i));
					}
					LogUtils.logError(".general.CommFragment", "TX: " + HexUtil.byteToHex((byte) txMask));
				} else {
					// Only a check removes other boxes; unchecking a box can leave txMask at 0,
					// which the send paths reject.
					if (isChecked) {
						txChannelBoxes[i].setChecked(false);
					}
				}
			}
		}

	};

	/**
	 * RX boxes are independent, so several channels can be shown at once; the loop stops at the
	 * matching box.
	 */
	private final CompoundButton.OnCheckedChangeListener rxMaskListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			for (int i=0; i<rxChannelBoxes.length; i++) {
				if (buttonView == rxChannelBoxes[i]) {
					if(isChecked) {
						rxMask = rxMask | (1 << i);
					} else {
						rxMask = rxMask & (~(1 << i));
					}
					LogUtils.logError(".general.CommFragment", "RX: " + HexUtil.byteToHex((byte) rxMask));					
					break;
				}
			}
		}
	};

	public CommFragment() {
		super();
	}

	/**
	 * Runs on the Timer's background thread; it does not touch views and sends count updates
	 * through uiHandler instead.
	 */
	private class TxTask extends TimerTask {
		BluetoothGattCharacteristic characteristic;
		int payloadLength;

		public TxTask(BluetoothGattCharacteristic chara) {
			characteristic = chara;
			// The value set by startTx is read once here, so each tick adds the same length to the
			// TX count.
			payloadLength = chara.getValue().length;
		}

		@Override
		public void run() {
			// Each tick writes the same value, and the characteristic was set to write without
			// response.
			uiHandler.obtainMessage(2, payloadLength, 0).sendToTarget();
			bleManager.writeCharacteristic(characteristic);			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frg_secondary_channel, container, false);

		initViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.logError(".general.CommFragment", "onDestroy()");
		stopTx();
		// The receiver was registered in onCreate, so it is removed in the matching onDestroy;
		// stopTx also ends any timer still running.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bleManager has to be set before loadCharacteristics, which reads its GATT.
		// loadChannelNames also creates inputWatcher, which initViews attaches later in
		// onCreateView.
		bleManager = LeProxy.getInstance(getActivity());
		loadChannelNames();
		loadCharacteristics();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, createFilter());
	}

	private void initViews(View v) {
		rxCountView = (TextView) v.findViewById(R.id.rx_count);
		rxDataView = (TextView) v.findViewById(R.id.rx_data);
		txCountView = (TextView) v.findViewById(R.id.tx_count);

		inputField = (EditText) v.findViewById(R.id.edt_input);
		intervalField = (EditText) v.findViewById(R.id.edt_interval);
		periodicBox = (CheckBox) v.findViewById(R.id.btn_periodic);
		asciiBox = (CheckBox) v.findViewById(R.id.cb_ascii);
		sendButton = (Button) v.findViewById(R.id.btn_send);

		inputField.addTextChangedListener(inputWatcher);
		asciiBox.setOnCheckedChangeListener(toggleListener);
		periodicBox.setOnCheckedChangeListener(toggleListener);
		sendButton.setOnClickListener(sendClickListener);

		// Fields survive while the view is rebuilt, so the new views are filled from the saved
		// counters and messages.
		rxCountView.setText(String.valueOf(rxCount));
		StringBuffer stb = new StringBuffer();
		for (int i=0; i<messages.size(); i++) {
			stb.append((String) messages.get(i));
		}
		rxDataView.setText(stb.toString());
		txCountView.setText(String.valueOf(txCount));

		bindChannelBoxes(v);
	}

	private IntentFilter createFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("LeProxy.ACTION_DATA_AVAILABLE");
		return filter;
	}

	/**
	 * Returns null for null or empty text, which callers report as an input error. Any mode other
	 * than 0 or 1, or a failed ASCII encoding, falls back to hex parsing.
	 */
	private byte[] toBytes(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}

		if (mode == 0) {
			return HexUtil.hexToBytes(text);
		} else if (mode == 1) {
			try {
				return text.getBytes("ascii");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return HexUtil.hexToBytes(text);
	}

	/**
	 * Locks the input, interval, mode, send and TX channel controls while periodic sending runs,
	 * so the payload and channel cannot change mid-run.
	 */
	private void setControlsEnabled(boolean enable) {
		inputField.setEnabled(enable);
		intervalField.setEnabled(enable);
		asciiBox.setEnabled(enable);
		sendButton.setEnabled(enable);
		for (int i=0; i<txChannelBoxes.length; i++) {
			txChannelBoxes[i].setEnabled(enable);
		}
	}

	/**
	 * Checks run in order: payload, channel, then interval. Each failure unchecks the periodic box
	 * and shows a toast.
	 */
	private void startTx() {
		String text = inputField.getText().toString();
		final byte[] payload = toBytes(text);
		if (payload != null) {
			int channel = findEnabledChannel();
			if(channel == -1 || characteristics[channel] == null) {
				periodicBox.setChecked(false);
				ToastUtils.showToastResId(getActivity(), R.string.msg_channel_unavail);
				return;
			}
			int interval;
			try {
				interval = Integer.valueOf(intervalField.getText().toString());
			} catch (NumberFormatException e) {
				periodicBox.setChecked(false);
				ToastUtils.showToastResId(getActivity(), R.string.msg_interval_err);
				return;
			}
			// The interval is in the Timer's milliseconds and must be in 20..4000. Values from 20
			// to 29 are then raised to 30, so 25 becomes 30.
			if (interval < 20 || interval > 4000) {
				periodicBox.setChecked(false);
				ToastUtils.showToastResId(getActivity(), R.string.msg_interval_err);
				return;
			}
			if (interval < 30) {
				interval = 30;
			}
			if (txTimer == null) {
				LogUtils.logInfo(".general.CommFragment", "startTXTimer()");
				setControlsEnabled(false);
				characteristics[channel].setValue(payload);
				txTimer = new Timer();
				// The first write happens at once, and later writes follow every interval
				// milliseconds.
				txTimer.schedule(new TxTask(characteristics[channel]), 0, interval);
			}

		} else {
			periodicBox.setChecked(false);
			ToastUtils.showToastResId(getActivity(), R.string.msg_input_err);
		}
	}

	/**
	 * Cancelling the Timer ends its thread. The field is cleared so startTx can schedule a new
	 * timer, and controls are enabled again.
	 */
	private void stopTx() {
		if (txTimer != null) {
			txTimer.cancel();
			txTimer = null;
			setControlsEnabled(true);
			LogUtils.logWarn(".general.CommFragment", "cancelTXTimer()");
		}
	}

	/**
	 * Scans bits 0..3 from lowest to highest; with txMask 0b0110 it returns 1, and with 0 it
	 * returns -1.
	 */
	private int findEnabledChannel() {
		for(int i=0; i < characteristics.length; i++) {
			int txFiter = (txMask >> i) & 0x01;
			if(txFiter == 1) {
				return i;
			}
		}
		return -1;
	}

	private void loadChannelNames() {
		inputWatcher = new HexInputWatcher();
		for (int i=0; i<channelNames.length; i++) {
			// Looks up string resources named rx_channel_0 to rx_channel_3 at runtime and uses
			// them as channel prefixes in the RX text.
			int strid = getResources().getIdentifier("rx_channel_" + i, "string",
					getActivity().getPackageName());
			channelNames[i] = getString(strid);
		}
	}

	private void bindChannelBoxes(View v) {
		int rid;
		for (int i=0; i<txChannelBoxes.length; i++) {
			rid = getResources().getIdentifier("tx_channel_cBox_" + i, "id",
					getActivity().getPackageName());
			txChannelBoxes[i] = (CheckBox) v.findViewById(rid);
			txChannelBoxes[i].setOnCheckedChangeListener(txMaskListener);
		}
		for (int i=0; i<rxChannelBoxes.length; i++) {
			rid = getResources().getIdentifier("rx_channel_cBox_" + i, "id",
					getActivity().getPackageName());
			rxChannelBoxes[i] = (CheckBox) v.findViewById(rid);
			rxChannelBoxes[i].setOnCheckedChangeListener(rxMaskListener);
			// Every RX box starts checked, so rxMask becomes 0xF and all channels are shown.
			rxChannelBoxes[i].setChecked(true);
		}
		// The mask is cleared before channel 0 is checked, so TX starts on channel 0 alone.
		txMask = 0;
		txChannelBoxes[0].setChecked(true); // 00000001
	}

	/**
	 * Public and touches views directly, so it has to be called only after onCreateView has run.
	 */
	public void resetCounters() {
		rxCount = txCount = 0;
		messages.clear();
		txCountView.setText("0");
		rxCountView.setText("0");
		rxDataView.setText("");
	}

	private void loadCharacteristics() {
		BluetoothGatt gatt = bleManager.getGatt();
		if (gatt != null) {
			// secondary
			BluetoothGattService svc = gatt.getService(BleUuids.secondaryServiceUuid);
			if (svc != null) {
				for(int i=0; i<characteristics.length; i++) {
					characteristics[i] = svc.getCharacteristic(BleUuids.secondaryCharUuids[i]);
					if (characteristics[i] != null) {
						// Writes without response let periodic sends go out quickly, with no wait
						// for an acknowledgement.
						characteristics[i].setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					} 
				}
			}
		}
	}

}
