/*
 * Drives a BLE throughput screen: the user enters hex or text, which becomes a payload written
 * once or repeatedly through the shared LeProxy client. Repeated sending is paced by
 * onCharacteristicChanged. While sendTimer is non-null, it sleeps sendInterval and writes the same
 * payload again. Incoming values pass through readThread to onBytesReceived, are counted, and
 * reach the views through a main-looper handler, while a one-second Timer posts rate readings. A
 * local broadcast receiver chains the GATT setup: after service discovery it requests the MTU,
 * after the MTU change it enables notifications, and after notifications are on it requests a PHY.
 */
package app.ble.fragment;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import com.ixreno.api.EncodeUtil;
import com.telvitor.base_lib.ui.HexInputActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.bluetooth2.LeProxy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.gatt.GattUuids;
import app.firmware2.ImageHeader;
import app.util.HexUtil;
import app.phy.Phy;
import app.phy.PhyParameter;
import app.update.HexInputWatcher;
import app.update.MessageThread;
import app.util.TimeUtils;
import app.util.ToastUtils;
import ble3.BleGattCallback;
import db.TxHistoryDatabase;
import logview.LogAdapter;
import ui.dialog.TxHistoryDialog;
import com.telvitor.ble_datatrans.R;

/**
 * Handles clicks for the send, history, set-MTU and clear controls; check boxes go through
 * checkListener instead.
 */
public class LargeMtuFragment extends Fragment
        implements View.OnClickListener {
    private final static String TAG = "LargeMtuFragment";

    // Requests
    private static final int REQ_HEX_INPUT = 11;

    // Intervals
    private static final int DEVICE_ROTATION = 300;
    /**
     * DEVICE_ROTATION is the initial delay and TIMER_INTERVAL the period, in milliseconds, of the
     * SendTimerTask started after service discovery.
     */
    private static final int TIMER_INTERVAL = 100;
    /**
     * Used as both delay and period of the rate timer, and as the amount added to elapsedMillis on
     * each rate tick.
     */
    private static final int TIME_MS_ONE_SECOND = 1000;

    // User Message
    private static final int userMessaging = 1000;

    // Messages
    private static final int DISPLAY_TOTAL_SENT = userMessaging + 2;
    /**
     * Message codes dispatched by WeakHandler on the main looper.
     */
    private static final int DISPLAY_RATE = userMessaging + 3;
    private static final int DISPLAY_TOTAL_RECEIVED = userMessaging + 4;
    private static final int DISPLAY_MESSAGE_RECEIVED = userMessaging + 5;

    // Input modes of the input watcher
    private static final int MODE_HEX = 0;
    /**
     * Passed to HexInputWatcher; the same mode decides how prepareBytes encodes input and how
     * onBytesReceived renders incoming bytes.
     */
    private static final int MODE_TEXT = 1;

    // Source of the input history records
    private static final int SRC_MANUAL = 1;

    // Widgets
    private EditText inputText;
    /**
     * asciiCheck and encryptCheck persist their state in preferences, notifyCheck starts and stops
     * continuous sending, the append boxes add line endings to the payload, and displayCheck
     * chooses between logging received data and only counting it.
     */
    private CheckBox asciiCheck;
    private CheckBox encryptCheck;
    private CheckBox notifyCheck;
    private CheckBox appendCrCheck;
    private CheckBox appendLfCheck;
    private CheckBox displayCheck;

    // Byte counter
    private TextView byteCountView;

    // Byte rate and total
    private TextView rxRateView;
    private TextView rxTotalView;
    private TextView txRateView;
    private TextView txTotalView;

    // End byte count, byte rate, and total

    private EditText intervalEdit;
    private EditText mtuEdit;

    private TextView timeView;

    private ImageView historyButton;
    private Button sendButton;
    private TextView clearView;
    private TextView setMtuButton;

    private LogAdapter logAdapter;
    private ListView logList;

    private HexInputWatcher inputWatcher;

    /**
     * Replaced by the saved "mtu_size" in onCreate and by the size reported after a successful MTU
     * change; input caps derive from it as mtuSize - 3, or mtuSize - 6 with encryption.
     */
    private int mtuSize = 251;

    // GATT proxy
    private LeProxy bleClient;

    // Byte counts and payload
    private long totalReceived;
    /**
     * Bytes received since the rate timer last reset; it is updated and read under the fragment
     * lock because the rate timer runs on its own thread.
     */
    private int rxInterval;
    /**
     * Last prepared payload; every repeated write reuses it, and onCharacteristicChanged adds its
     * length to the counters.
     */
    private byte[] payload;
    private long totalSent;

    // Send time interval, time interval byte count, elapsed time
    private Timer sendTimer, rateTimer;
    /**
     * Milliseconds slept between a write callback and the next write during continuous sending.
     */
    private long sendInterval = 2;
    /**
     * Bytes counted as sent since the last rate reset, guarded by the fragment lock like
     * rxInterval.
     */
    private int sentInterval;
    /**
     * Shown as running time; it only advances on rate ticks while continuous sending is active.
     */
    private long elapsedMillis;

    /**
     * Receives values posted by bleCallback and hands each one to onBytesReceived; started in
     * onCreate and quit in onDestroy.
     */
    private MessageThread readThread;

    /**
     * Decodes incoming values when encryptCheck is on.
     */
    private final EncodeUtil encoder = new EncodeUtil();

    // Log received bytes
    private void appendLog(Object val) {
        logAdapter.addMessage(val.toString());
        // Scrolls the list to the entry just added.
        logList.setSelection(logAdapter.getCount() - 1);
    }

    private void showReceived(Message msg) {
        // Runs on the main looper for DISPLAY_MESSAGE_RECEIVED; msg.obj holds the hex or text
        // rendering built in onBytesReceived.
        rxTotalView.setText(String.valueOf(totalReceived));
        appendLog(msg.obj.toString());
    }

    // Stop rate timer task
    private void stopRateTimer() {
        if (rateTimer != null) {
            rateTimer.cancel();
            rateTimer = null;
        }
    }

    // Show text edit hint
    private void setAsciiInput(boolean isAscii) {
        // Saves the mode first, then caps input at what fits in one write.
        PrefsUtils.putPrefBoolean(getActivity(), "mtu_is_ascii", isAscii);

        if (isAscii) {
            inputText.setHint(R.string.input_hint_ascii);
            inputWatcher.setMode(MODE_TEXT);
            // Text mode counts one character per byte, e.g. 248 with MTU 251, or 245 with
            // encryption.
            inputWatcher.setMaxLength(encryptCheck.isChecked() ? mtuSize - 6 : mtuSize - 3);
        } else {
            inputText.setHint(R.string.input_hint_hex);
            inputWatcher.setMode(MODE_HEX);
            // Hex mode needs two digits per byte, e.g. (251 - 3) * 2 = 496 digits with encryption
            // off.
            inputWatcher.setMaxLength((encryptCheck.isChecked() ? mtuSize - 6 : mtuSize - 3) * 2);
        }

        // Restores the newest history entry saved in the same mode, or an empty field if there is
        // none.
        inputText.setText(loadLastText(isAscii));
    }

    // Clear log messages
    private void clearLog() {
        // Counters and log are only cleared while continuous sending is stopped.
        if (sendTimer == null) {
            totalReceived = totalSent = 0;
            logAdapter.clearMessages();
            rxTotalView.setText(String.valueOf(totalReceived));
            txTotalView.setText(String.valueOf(totalSent));
            elapsedMillis = 0;
            timeView.setText("00:00");
        }
    }

    // Write bytes to LeProxy
    private void sendText() {
        // A single send is refused while continuous sending runs or notifications are off, with no
        // message to the user.
        if (sendTimer == null && bleClient.isNotifyEnabled()) {
            String text = inputText.getText().toString();

            if (!text.isEmpty()) {
                saveInputHistory(text);
                prepareBytes(text);
                // totalSent grows in onCharacteristicChanged; the message posted below only
                // refreshes the displayed total.
                bleClient.writeData(payload, encryptCheck.isChecked());   // Really send data
                uiHandler.sendEmptyMessage(DISPLAY_TOTAL_SENT);
            }
        }
    }

    // Show received bytes
    private void onBytesReceived(byte[] value) {
        // Decoding comes before the length check, so a null or empty decode result is dropped
        // without being counted.
        if (encryptCheck.isChecked())
            value = encoder.decodeMessage(value);
        if (value == null || value.length == 0)
            return;

        totalReceived += value.length;
        // rxInterval is shared with the rate timer thread, hence the lock.
        synchronized (this) {
            rxInterval += value.length;
        }
        if (displayCheck.isChecked()) {
            String str = "";
            // Rendering follows the current input mode, whatever format the peer used.
            switch (inputWatcher.getMode()) {
                case MODE_HEX:
                    str = HexUtil.toHexString(value);
                    break;
                case MODE_TEXT:
                    str = new String(value);
                    break;
            }
            // Views are touched only through uiHandler, which runs on the main looper.
            uiHandler.obtainMessage(DISPLAY_MESSAGE_RECEIVED, str).sendToTarget();
        } else
            uiHandler.obtainMessage(DISPLAY_TOTAL_RECEIVED).sendToTarget();
    }

    // Init views
    private void initViews(View rootView) {
        logList = rootView.findViewById(R.id.log_list);
        logList.setDividerHeight(0);
        logList.setAdapter(logAdapter);
        rxTotalView = rootView.findViewById(R.id.rx_total);
        txTotalView = rootView.findViewById(R.id.tx_total);
        byteCountView = rootView.findViewById(R.id.text_bytes);
        txRateView = rootView.findViewById(R.id.tx_rate);
        clearView = rootView.findViewById(R.id.clearButton);
        setMtuButton = rootView.findViewById(R.id.set_mtu_button);
        rxRateView = rootView.findViewById(R.id.rx_rate);
        inputText = rootView.findViewById(R.id.input);
        intervalEdit = rootView.findViewById(R.id.edit_interval);
        mtuEdit = rootView.findViewById(R.id.mtu_edit);
        asciiCheck = rootView.findViewById(R.id.ascii_check);
        notifyCheck = rootView.findViewById(R.id.notify_check);
        encryptCheck = rootView.findViewById(R.id.encrypt_check);
        historyButton = rootView.findViewById(R.id.history_view);
        sendButton = rootView.findViewById(R.id.send_button);
        timeView = rootView.findViewById(R.id.text_time);
        displayCheck = rootView.findViewById(R.id.display_check);
        appendLfCheck = rootView.findViewById(R.id.append_lf_check);
        (appendCrCheck = rootView.findViewById(R.id.append_cr_check)).
                setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    // LF can only be appended together with CR; unchecking CR also clears LF.
                    appendLfCheck.setEnabled(isChecked);
                    if (!isChecked)
                        appendLfCheck.setChecked(false);
                });
        mtuEdit.setText(String.valueOf(mtuSize));
        rxTotalView.setText(String.valueOf(totalReceived));
        txTotalView.setText(String.valueOf(totalSent));

        // Read before the check boxes are restored, since their listener saves the mode.
        boolean isAscii = PrefsUtils.getPrefBoolean(getActivity(), "mtu_is_ascii", false);
        // The listener is attached before restoring the boxes, so restoring encryptCheck can call
        // setAsciiInput while asciiCheck is still unchecked.
        asciiCheck.setOnCheckedChangeListener(checkListener);
        encryptCheck.setOnCheckedChangeListener(checkListener);
        encryptCheck.setChecked(PrefsUtils.getPrefBoolean(getActivity(), "mtu_is_encrypt", false));

        // setAsciiInput then applies the hint, length cap and saved text for the mode;
        // asciiCheck.setChecked only fires the listener again if its state actually changes.
        inputWatcher.setMode(isAscii ? MODE_TEXT : MODE_HEX);
        setAsciiInput(isAscii);
        asciiCheck.setChecked(isAscii);

        inputWatcher.setCounterView(byteCountView);
        inputText.addTextChangedListener(inputWatcher);
        // Set again now that inputWatcher is attached with its counter view, so the byte count
        // reflects the restored text.
        inputText.setText(loadLastText(isAscii));
        // In hex mode a touch-down opens the hex input activity and is consumed.
        inputText.setOnTouchListener((v, event) -> openHexInput(v, event));

        intervalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    long value = Long.parseLong(editable.toString());
                    // Only intervals from 0 to 4000 ms are saved; other values stay in the field
                    // but are not stored.
                    if (value >= 0 && value <= 4000)
                        PrefsUtils.putPrefLong(getActivity(), "mtu_send_interval", value);
                }
            }
        });
        // Defaults to 10 ms; setting the text passes it through the watcher above, which stores it
        // again.
        long interval = PrefsUtils.getPrefLong(getActivity(), "mtu_send_interval", 10);
        intervalEdit.setText(String.valueOf(interval));

        sendButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
        setMtuButton.setOnClickListener(this);
        notifyCheck.setOnCheckedChangeListener(checkListener);
    }

    // Show hex input
    private boolean openHexInput(View v, MotionEvent event) {
        // Text mode returns false so the touch reaches the field normally; the max length sent is
        // in hex digits, matching setAsciiInput.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (inputWatcher.getMode() == MODE_HEX) {
                Intent intent = new Intent(getActivity(), HexInputActivity.class);
                intent.putExtra("extra_hex_string", inputText.getText().toString());
                intent.putExtra("extra_max_length", encryptCheck.isChecked() ? (mtuSize - 6) * 2 : (mtuSize - 3) * 2);
                startActivityForResult(intent, REQ_HEX_INPUT);
                return true;
            }
        }
        return false;
    }

    // Create GATT intent filter
    private IntentFilter createGattFilter() {
        IntentFilter filter = new IntentFilter();
        // Registered with LocalBroadcastManager in onCreate, so only broadcasts sent locally with
        // these exact action strings arrive.
        filter.addAction("LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction("LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("LeProxy.ACTION_MTU_CHANGED");
        filter.addAction("LeProxy.ACTION_NOTIFICATION_ENABLED");
        return filter;
    }

    // Load last input message
    private String loadLastText(boolean isAscii) {
        // The database is opened and closed on each call, and the first entry from loadRecent for
        // the mode is taken as the latest.
        TxHistoryDatabase db = new TxHistoryDatabase(getActivity());
        List<ImageHeader> list = db.loadRecent(SRC_MANUAL, isAscii);
        db.close();
        return list.isEmpty() ? "" : list.get(0).name;
    }

    // Add  manual send text message
    private void saveInputHistory(String text) {
        TxHistoryDatabase db = new TxHistoryDatabase(getActivity());
        // upsert stores the text with the current time and the ASCII flag, so history follows the
        // mode it was typed in.
        ImageHeader info = new ImageHeader(SRC_MANUAL, System.currentTimeMillis(), text, asciiCheck.isChecked());
        db.upsert(info);
        db.close();
    }

    // Show input history dialog
    private void showHistory() {
        TxHistoryDatabase db = new TxHistoryDatabase(getActivity());
        // Only entries for the current mode are offered, and no dialog opens when there are none.
        List<ImageHeader> list = db.loadRecent(SRC_MANUAL, asciiCheck.isChecked());
        db.close();

        if (!list.isEmpty()) {
            new TxHistoryDialog(getActivity(), list, new TxHistoryDialog.TxSelectListener() {
                @Override
                public void onTxSelected(String text) {
                    inputText.setText(text);
                }
            }, inputText).show();
        }
    }

    // Start rate timer task
    private void startRateTimer() {
        // Started once in onCreate; it ticks every second after a one-second delay, on the Timer's
        // own thread.
        if (rateTimer == null) {
            rateTimer = new Timer();
            rateTimer.schedule(new TimerTask() {
                int seconds;

                @Override
                public void run() {
                    seconds++;
                    Message msg = new Message();
                    msg.what = DISPLAY_RATE;
                    synchronized (LargeMtuFragment.this) {
                        // Rates average over a window of up to five ticks; e.g. 10000 bytes by the
                        // third tick gives 10000 / 3 = 3333 Byte/s, and every fifth tick the
                        // counts and window restart.
                        msg.arg1 = rxInterval / seconds;
                        msg.arg2 = sentInterval / seconds;

                        if ((seconds % 5) == 0) {
                            seconds = 0;
                            rxInterval = sentInterval = 0;
                        }
                    }
                    // Posted to the main looper, where updateRates writes the views.
                    uiHandler.sendMessage(msg);
                }
            }, TIME_MS_ONE_SECOND, TIME_MS_ONE_SECOND);
        }
    }

    // Start send data timer
    private void startSending() {
        // A non-null sendTimer marks continuous sending; no task is scheduled on it, and repeats
        // come from onCharacteristicChanged.
        if (sendTimer == null) {
            String message = inputText.getText().toString();
            // Empty input starts nothing and leaves sendTimer null.
            if (message.equals(""))
                return;
            prepareBytes(message);

            String str = intervalEdit.getText().toString();
            // The saved interval, default 2 ms, is used unless the field holds 0 to 4000; e.g.
            // "5000" falls back to the saved value.
            long interval = PrefsUtils.getPrefLong(getActivity(), "mtu_send_interval", 2);

            if (!str.equals("")) {
                int value = Integer.valueOf(str);
                if (value >= 0 && value <= 4000)
                    interval = value;
            }
            sendInterval = interval;
            Log.i(TAG, "mTxInterval=" + sendInterval);
            saveInputHistory(message);

            // Writes the chosen value back so the field shows the interval actually used.
            intervalEdit.setText(String.valueOf(interval));
            // Resets the sent-byte window so the next rate reading counts only this run.
            synchronized (this) {
                sentInterval = 0;
            }
            sendTimer = new Timer();
            // First write of the loop; every later write is issued from onCharacteristicChanged.
            bleClient.writeData(payload, encryptCheck.isChecked());
        }
    }

    // Cancel send data time
    private void stopSending() {
        // With sendTimer null, onCharacteristicChanged stops issuing further writes.
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
    }

    // Apply MTU
    private void applyMtu() {
        int mtu;
        try {
            mtu = Integer.parseInt(mtuEdit.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or malformed input counts as an invalid MTU
            mtu = 0;
        }
        // The accepted range is 23 to 251, e.g. an empty field parses as 0 and shows invalid_mtu;
        // the outcome arrives later as ACTION_MTU_CHANGED.
        if (mtu >= 23 && mtu <= 251)
            bleClient.setMtu(mtu);
        else
            ToastUtils.showToastResId(getActivity(), R.string.invalid_mtu);
    }

    private void applyPhy() {
        // PHY requests are only made on API 26 and later; the saved "le_phy" index picks a Phy
        // constant, defaulting to the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int index = PrefsUtils.getPrefInt(getActivity(), "le_phy", 0);
            Phy option = Phy.values()[index];
            PhyParameter params = option.toParameter();
            LeProxy.getInstance(getActivity()).
                            requestUpdatePhy(params);
        }
    }

    // Update rx/tx rate and elapsed time
    private void updateRates(Message msg) {
        rxRateView.setText(msg.arg1 + "Byte/s");
        txRateView.setText(msg.arg2 + "Byte/s");
        // Elapsed time only advances while continuous sending runs, by one second per rate tick.
        if (sendTimer != null) {
            elapsedMillis += TIME_MS_ONE_SECOND;
            String str = TimeUtils.formatDuration(elapsedMillis);
            timeView.setText(str);
        }
    }

    // Check box state change listener
    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            int id = checkBox.getId();
            if (id == R.id.notify_check) {
                // Checking is refused until notifications are enabled; setChecked(false) re-enters
                // this listener with false, which unlocks the controls and finds nothing to stop.
                if (isChecked && !bleClient.isNotifyEnabled()) {
                    notifyCheck.setChecked(false);
                    ToastUtils.showToastResId(getActivity(), R.string.enable_notify_first);
                    return;
                }

                // While continuous sending runs, every control that could change the payload, MTU
                // or interval is locked.
                mtuEdit.setEnabled(!isChecked);
                clearView.setEnabled(!isChecked);
                sendButton.setEnabled(!isChecked);
                asciiCheck.setEnabled(!isChecked);
                encryptCheck.setEnabled(!isChecked);
                inputText.setEnabled(!isChecked);
                historyButton.setEnabled(!isChecked);
                setMtuButton.setEnabled(!isChecked);
                intervalEdit.setEnabled(!isChecked);
                if (isChecked) {
                    startSending();
                } else {
                    stopSending();
                }
            } else if (id == R.id.ascii_check) {
                setAsciiInput(isChecked);
            } else if (id == R.id.encrypt_check) {
                // Encryption changes the length cap, so the input limits are recomputed before the
                // choice is saved.
                setAsciiInput(asciiCheck.isChecked());
                PrefsUtils.putPrefBoolean(getActivity(), "mtu_is_encrypt", isChecked);
            }
        }
    };

    // Handler with weak reference
    private static class WeakHandler extends Handler {
        /**
         * Holds the fragment weakly, so messages that arrive after it is collected are dropped.
         */
        WeakReference ref;

        WeakHandler(LargeMtuFragment fragment) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // posted.
            super(Looper.getMainLooper());
            ref = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LargeMtuFragment fragment = (LargeMtuFragment) ref.get();
            if (fragment != null) {
                switch (msg.what) {
                    case DISPLAY_TOTAL_SENT:
                        fragment.txTotalView.setText(String.valueOf(fragment.totalSent));
                        break;

                    case DISPLAY_TOTAL_RECEIVED:
                        fragment.rxTotalView.setText(String.valueOf(fragment.totalReceived));
                        break;

                    case DISPLAY_RATE:
                        fragment.updateRates(msg);
                        break;

                    case DISPLAY_MESSAGE_RECEIVED:
                        fragment.showReceived(msg);
                        break;
                }
            }
        }
    }

    // UI handler
    private final Handler uiHandler = new WeakHandler(this);

    // Broadcast receiver
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "LeProxy.ACTION_GATT_DISCONNECTED":
                    notifyCheck.setChecked(false);
                    break;

                case "LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    // After discovery, the task requests the stored MTU at 300 ms, does nothing at
                    // 400 ms and cancels itself at 500 ms.
                    SendTimerTask task = new SendTimerTask();
                    task.timer = new Timer();
                    task.timer.schedule(task, DEVICE_ROTATION, TIMER_INTERVAL);
                    break;

                case "LeProxy.ACTION_MTU_CHANGED":
                    // Characteristics are resolved and notifications enabled after any MTU result,
                    // success or failure.
                    bleClient.resolveCharacteristics();
                    if (!bleClient.isNotifyEnabled())
                        bleClient.enableDefaultNotify();
                    // A missing status counts as failure.
                    int status = intent.getIntExtra("LeProxy.EXTRA_MTU_STATUS", BluetoothGatt.GATT_FAILURE);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // On success the size is saved and the input caps recomputed, e.g. MTU 185
                        // caps text input at 182 bytes.
                        mtuSize = intent.getIntExtra("LeProxy.EXTRA_MTU", mtuSize);
                        PrefsUtils.putPrefInt(getActivity(), "mtu_size", mtuSize);
                        setAsciiInput(asciiCheck.isChecked());
                        String text = getString(R.string.mtu_changed, mtuSize);
                        ToastUtils.showToast(getActivity(), text);
                    } else {
                        String text = getString(R.string.mtu_change_fail, status);
                        ToastUtils.showToast(getActivity(), text);
                    }
                    break;

                case "LeProxy.ACTION_NOTIFICATION_ENABLED":
                    // PHY is requested only once notifications are on.
                    applyPhy();
                    break;

            }
        }
    };

    // Bluetooth GATT callback
    private final BleGattCallback bleCallback = new BleGattCallback() {
        @Override
        public void onValueReceived(String address, byte[] value) {
            // Processing happens in onBytesReceived, reached through readThread.
            readThread.post(value);
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic, int status) {
            // Only the characteristic matching the first entry of GattUuids.uuids counts as a
            // completed send.
            if (!characteristic.getUuid().toString().equals(GattUuids.uuids[0].toString()))
                return;

            // Each callback adds one payload length, e.g. a 244-byte payload over 10 callbacks
            // makes totalSent 2440.
            totalSent += payload.length;
            uiHandler.sendEmptyMessage(DISPLAY_TOTAL_SENT);
            if (sendTimer != null) {
                synchronized (LargeMtuFragment.this) {
                    sentInterval += payload.length;
                }

                try {
                    // The sleep delays the next write by sendInterval ms and blocks the thread
                    // delivering this callback for that long.
                    Thread.sleep(sendInterval);
                    bleClient.writeData(payload, encryptCheck.isChecked());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConnectionUpdated(String address, int interval, int latency, int timeout) {
            // Logs the connection parameters, then asks LeProxy to read the PHY.
            Log.i(TAG, String.format("onPhyRead() - txPhy=%d, rxPhy=%d, status=%d", interval, latency, timeout));
            bleClient.readPhy(1);
        }

        @Override
        public void onPhyUpdated(String address, int txPhy, int rxPhy, int status) {
            Log.i(TAG, String.format("onPhyUpdate() - txPhy=%d, rxPhy=%d, status=%d", txPhy, rxPhy, status));
            // Only txPhy is named in the toast; rxPhy appears just in the log.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String name;
                switch (txPhy) {
                    case BluetoothDevice.PHY_LE_1M:
                        name = "1M";
                        break;
                    case BluetoothDevice.PHY_LE_2M:
                        name = "2M";
                        break;
                    case BluetoothDevice.PHY_LE_CODED:
                        name = "Coded";
                        break;
                    default:
                        name = "Unknown";
                        break;
                }
                ToastUtils.showToast(getActivity(), "PHY update to " + name);
            } else
                ToastUtils.showToast(getActivity(), "PHY update fail (error: " + status + ")");
        }

    };

    /**
     * Three-tick task: tick 0 requests mtuSize, tick 1 waits, tick 2 cancels the task and its
     * Timer.
     */
    private class SendTimerTask extends TimerTask {
        int count;
        Timer timer;

        @Override
        public void run() {
            switch (count) {
                case 0:
                    bleClient.setMtu(mtuSize);
                    break;
                case 1:
                    // Second tick does nothing
                    break;
                default:
                    cancel();
                    // Timer.cancel ends the timer's thread; cancel() alone would only stop this
                    // task.
                    if (timer != null)
                        timer.cancel();
            }

            count++;
        }
    }

    // Convert inputting text to byte array
    private void prepareBytes(String text) {
        byte[] value;

        // Text uses the platform default charset and hex is parsed by HexUtil; a null or empty
        // result returns early and leaves payload as it was.
        if (inputWatcher.getMode() != MODE_HEX)
            value = text.getBytes();
        else
            value = HexUtil.hexToBytes(text);
        if (value == null || value.length == 0)
            return;

        int length = value.length;
        if (appendCrCheck.isChecked())
            length++;
        if (appendLfCheck.isChecked())
            length++;
        // LF is only appended with CR, matching the check-box coupling in initViews; without CR
        // the bytes are used as they are.
        if (!appendCrCheck.isChecked()) {
            payload = value;
            return;
        }

        // Example: "AB" in text mode with CR and LF gives 4 bytes: 'A', 'B', '\r', '\n'.
        payload = new byte[length];
        System.arraycopy(value, 0, payload, 0, value.length);

        if (appendLfCheck.isChecked()) {
            payload[payload.length - 2] = '\r';
            payload[payload.length - 1] = '\n';
        } else
            payload[payload.length - 1] = '\r';
    }

    // Contructor
    public LargeMtuFragment() {
    }

    // Receive hex input result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_HEX_INPUT:
                    String str = data.getStringExtra("extra_hex_string");
                    inputText.setText(str);
                    int bytes, len = str.length();
                    // An odd digit count rounds up, so 5 hex digits count as 3 bytes.
                    bytes = len % 2 != 0 ? len / 2 + 1 : len / 2;
                    byteCountView.setText(String.valueOf(bytes));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle view clicking event
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                // Sending and MTU changes need a connection; without one a toast is shown instead.
                if (bleClient.isConnected())
                    sendText();
                else
                    ToastUtils.showToastResId(getActivity(), R.string.err_connect_first);
                break;

            case R.id.history_view:
                showHistory();
                break;

            case R.id.set_mtu_button:
                if (bleClient.isConnected())
                    applyMtu();
                else
                    ToastUtils.showToastResId(getActivity(), R.string.err_connect_first);
                break;

            case R.id.clearButton:
                clearLog();
                break;
        }
    }

    // When fragment created by activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns LeProxy's global encoding flag off for this screen; the settings screen sets the
        // same flag from the "encode" preference.
        LeProxy.encodingEnabled = false;
        inputWatcher = new HexInputWatcher();
        bleClient = LeProxy.getInstance(getActivity());
        // The last successfully negotiated MTU is restored before any views are built from it.
        mtuSize = PrefsUtils.getPrefInt(getActivity(), "mtu_size", mtuSize);
        logAdapter = new LogAdapter(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(gattReceiver, createGattFilter());

        // The rate timer runs for the whole fragment lifetime, not only while sending.
        startRateTimer();

        bleClient.addCallback(bleCallback);
        // onValueReceived posts to this thread, so it is created and started here, right after the
        // callback is added.
        readThread = new MessageThread(value -> onBytesReceived(value));
        readThread.start();
    }

    // Create view for fragment
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_large_mtu, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logError(TAG, "onDestroy()");

        bleClient.setCallback(bleCallback);
        logAdapter.clearMessages();
        // Stops readThread's looper and both timers, then unregisters the GATT receiver.
        readThread.quitLooper();

        stopSending();
        stopRateTimer();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
    }
}
