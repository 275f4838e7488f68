/*
 * Runs a BLE data-transfer screen. Text typed as hex or ASCII becomes bytes, may get a CR or CR LF
 * terminator, and is written through LeProxy either once in packet-sized chunks by the send button
 * or repeatedly on a Timer while the start box is checked. Incoming values go from dataListener to
 * a MessageThread, are formatted by onReceived and posted to the main looper for display. Tx and
 * rx byte counts survive recreation through the saved-state bundle. onCreate must run before
 * onCreateView, because bindViews uses the watcher and adapter it creates, and onDestroy releases
 * what onCreate acquires.
 */
package app.ble.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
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

import androidx.fragment.app.Fragment;

import com.telvitor.ble_datatrans.R;

import com.telvitor.base_lib.ui.HexInputActivity;
import com.telvitor.base_lib.ui.TxtActivity;

import logview.LogAdapter;
import app.bluetooth2.LeProxy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ble3.BleGattCallback;
import app.util.HexUtil;
import db.TxHistoryDatabase;
import ui.dialog.TxHistoryDialog;
import app.firmware2.ImageHeader;
import app.update.HexInputWatcher;
import app.update.MessageThread;
import app.util.TimeUtils;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each text that is sent is stored in TxHistoryDatabase, which also supplies the last input for
 * each mode and the entries of the history dialog.
 */
public class DataTransFragment extends Fragment implements View.OnClickListener {

    private CheckBox startCheck;
    private CheckBox crCheck;
    /**
     * Only meaningful together with crCheck: onCrChanged disables and unchecks this box whenever
     * CR is unchecked, so LF is never appended alone.
     */
    private CheckBox lfCheck;//数据末尾追加换行
    /**
     * Checked means ASCII mode: the text is sent as String.getBytes() and history is stored and
     * loaded under the ASCII flag; unchecked means hex mode.
     */
    private CheckBox asciiCheck;//发送的数据是否全为ASCII

    private Button sendButton;

    private TextView txCountView;
    private TextView rxCountView;
    private TextView lengthView;
    private TextView timeView;

    private EditText inputText;
    private EditText intervalText;

    private ListView logList;
    private HexInputWatcher inputWatcher;

    private ImageView historyButton;

    private LeProxy bleManager;
    private LogAdapter logAdapter;

    /**
     * Non-null exactly while timed sending runs; onClick and clearData test it to refuse one-shot
     * sends and resets during that time.
     */
    private Timer sendTimer;
    private Timer clockTimer;
    private MessageThread receiveThread;
    private PowerManager.WakeLock wakeLock;

    /**
     * Incremented on the send timer's thread and read on the main thread through
     * MSG_UPDATE_TX_COUNTER.
     */
    private long txBytes;
    /**
     * Incremented in onReceived and shown by appendLog; both counters are saved under
     * "rx_byte_len" and "tx_byte_len".
     */
    private long rxBytes;
    /**
     * Kept in step with asciiCheck by onAsciiChanged, and also decides how received bytes are
     * rendered in onReceived.
     */
    private int inputMode = INPUT_MODE_HEX;
    /**
     * Bytes written by the repeating timer task; startSending fills it, terminator included,
     * before the timer starts.
     */
    private byte[] pendingData = new byte[0];

    /**
     * Payload sizes per packet: 20 bytes plain, 17 when LeProxy.encodingEnabled is set; the
     * same numbers are repeated as literals below.
     */
    private final int packetSize = 20;
    private final int encodedPacketSize = 17;

    private static final int MSG_UPDATE_TX_COUNTER = 1000;
    private static final int MSG_UPDATE_CLOCK = 1001;

    private static final int INPUT_MODE_HEX = 0;
    private static final int INPUT_MODE_ASCII = 1;

    /**
     * Bounds for the send interval in milliseconds; typed values outside 20..4000 are neither
     * stored nor used.
     */
    private static final long MIN_INTERVAL_MS = 20L;
    private static final long MAX_INTERVAL_MS = 4000L;

    private static final String ACTION_DISCONNECT = "LeProxy.ACTION_GATT_DISCONNECTED";
    private static final String TAG = "FragmentDataTrans";

    /**
     * Advanced by 1000 on each tick of clockTimer, so it counts whole seconds of timed sending
     * until clearData resets it.
     */
    private long elapsedMs = 0;

    /**
     * Bound to the main looper so the timer threads can update views only by sending what codes
     * instead of touching them directly.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TX_COUNTER:
                    txCountView.setText(String.valueOf(txBytes));
                    break;
                case MSG_UPDATE_CLOCK:
                    timeView.setText(TimeUtils.formatDuration(elapsedMs));
                    break;
            }
        }
    };

    /**
     * A GATT disconnect unchecks the start box, which runs onStartToggled and stops both timers.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_DISCONNECT.equals(intent.getAction())) {
                startCheck.setChecked(false);
            }
        }
    };

    /**
     * Reused for each received packet; setLength(0) in onReceived clears it before every line.
     */
    private final StringBuilder logBuffer = new StringBuilder();

    /**
     * Does no work on the BLE callback itself; each value is queued to receiveThread, which hands
     * it to onReceived.
     */
    private final BleGattCallback dataListener = new BleGattCallback() {
        @Override
        public void onValueReceived(String address, byte[] value) {
            receiveThread.post(value);
        }
    };

    /**
     * Called from both onCreateView and onViewStateRestored; with a null bundle (first creation)
     * the counters keep their current values.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        rxBytes = savedInstanceState.getLong("rx_byte_len", 0L);
        txBytes = savedInstanceState.getLong("tx_byte_len", 0L);
        LogUtils.logError(TAG, "restore() - mRxBytes=" + rxBytes + ", mTxBytes=" + txBytes + ", " + DataTransFragment.this);
    }

    /**
     * Stores the entered text with the current time and the ASCII flag. Passing id 0 to upsert
     * leaves it to the database to decide insert or update.
     */
    private void saveRecord(String data) {
        TxHistoryDatabase db = new TxHistoryDatabase(getActivity());
        db.upsert(new ImageHeader(
          0,
            System.currentTimeMillis(),
          data,
          asciiCheck.isChecked()
        ));
        db.close();
    }

    /**
     * Loads recent entries for the current mode only. The dialog opens only if there is at least
     * one; picking an entry replaces the input text.
     */
    private void showHistory() {
        TxHistoryDatabase db = new TxHistoryDatabase(getActivity());
        List<ImageHeader> list = db.loadRecent(0, asciiCheck.isChecked());
        db.close();
        if (list.size() > 0) {
            new TxHistoryDialog(getActivity(), list, select -> DataTransFragment.this.setInputText(select), inputText).show();
        }
    }

    /**
     * Does nothing if timed sending already runs or the input is empty. The data is converted
     * once, here, so edits made later do not change what the timer sends; onStartToggled disables
     * the input while checked.
     */
    private void startSending() {
        if (sendTimer == null) {
            String data = inputText.getText().toString();
            if (!data.equals("")) { //如果输入框不是空的
                //asciiCheck表示输入框的内容，发送之前会转换为byte[]
                pendingData = inputMode == INPUT_MODE_HEX ? HexUtil.hexToBytes(data) : data.getBytes();
                // The terminator is added once to pendingData, so every timed write carries it.
                pendingData = appendTerminator(pendingData);
                String text = intervalText.getText().toString();
                // Starts from the stored interval, default 20. A typed value replaces it only if
                // it lies in 20..4000. For example, "5" is ignored and the stored value is kept,
                // while "100" gives 100 ms.
                long interval = PrefsUtils.getPrefLong(getActivity(), "send_interval",
                        MIN_INTERVAL_MS);
                if (!text.equals("")) {
                    int tmpInterval = Integer.parseInt(text);
                    if (tmpInterval >= MIN_INTERVAL_MS &&
                            tmpInterval <= MAX_INTERVAL_MS) {
                        interval = tmpInterval;
                    }
                }
                // The stored value can still be below the minimum; it is raised to 20 ms here and
                // shown in the field.
                if (interval < MIN_INTERVAL_MS) {
                    interval = MIN_INTERVAL_MS;
                    intervalText.setText(String.valueOf(interval));
                }
                saveRecord(data);

                intervalText.setText(String.valueOf(interval));
                sendTimer = new Timer();
                // Fixed-delay schedule with no initial delay, so the first write happens at once.
                // Bytes are counted only when writeWithDefaultFlag reports success.
                sendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (bleManager.writeWithDefaultFlag(pendingData)) {
                            txBytes += pendingData.length;
                            uiHandler.sendEmptyMessage(MSG_UPDATE_TX_COUNTER);
                        }
                    }
                }, 0, interval);
                clockTimer = new Timer();
                // First tick after one second, then once a second. elapsedMs keeps its value
                // across stops, so a restart continues the count unless clearData ran.
                clockTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        elapsedMs += 1000L;
                        uiHandler.sendEmptyMessage(MSG_UPDATE_CLOCK);
                    }
                }, 1000, 1000);
            }
        }
    }

    /**
     * Cancelling and nulling both timers lets startSending and the one-shot send button work
     * again. It is safe to call when neither timer exists.
     */
    private void stopTimers() {
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * Chunk size is 17 bytes when LeProxy.encodingEnabled is set and 20 otherwise. The terminator
     * is appended before splitting, so it ends up in the last chunk.
     */
    private void sendInChunks(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        int chunkSize = LeProxy.encodingEnabled ? 17 : 20;
        data = appendTerminator(data);
        List<byte[]> chunks = HexUtil.splitChunks(data, chunkSize);
        for (int i = 0; i < chunks.size(); i++)
        {
            LogUtils.logInfo(TAG, "clickSend() - 拆包发送第" + (i + 1) + "包->" + HexUtil.bytesToHex(chunks.get(i)));
            // Every chunk is added to txBytes after its write call, whatever that call returns,
            // unlike the timer path, which counts only successful writes.
            bleManager.writeWithDefaultFlag(chunks.get(i));
            txBytes += chunks.get(i).length;
            uiHandler.sendEmptyMessage(MSG_UPDATE_TX_COUNTER);
        }
    }

    /**
     * Renders the packet in the current mode as a timestamped line, for example "12:00:01.250 - "
     * followed by the hex or text. It then posts appendLog to the main looper, since the list and
     * counter views may only be touched there.
     */
    private void onReceived(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        rxBytes += data.length;
        logBuffer.setLength(0);
        logBuffer.append(TimeUtils.formatNow("HH:mm:ss.SSS")).append(" - ");
        if (inputMode == INPUT_MODE_HEX) {
            logBuffer.append(HexUtil.bytesToHex(data));
        } else if (inputMode == INPUT_MODE_ASCII) {
            logBuffer.append(new String(data));
        }
        String message = logBuffer.toString();
        // message is captured as an immutable String so the shared logBuffer can be reused for the
        // next packet before the post runs.
        uiHandler.post(() -> appendLog(message));
    }

    private void bindViews(View view) {
        logList = view.findViewById(R.id.log_list);
        logList.setDividerHeight(0);
        logList.setAdapter(logAdapter);

        rxCountView = view.findViewById(R.id.rx_count);
        txCountView = view.findViewById(R.id.tx_count);
        timeView = view.findViewById(R.id.tv_timer);
        historyButton = view.findViewById(R.id.iv_history);
        rxCountView.setText(String.valueOf(rxBytes));
        txCountView.setText(String.valueOf(txBytes));

        startCheck = view.findViewById(R.id.start_check);
        startCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> onStartToggled(compoundButton, isChecked));

        lengthView = view.findViewById(R.id.edit_lenth);
        // Lets the watcher show the input length in lengthView. It is set before the watcher is
        // attached to inputText, so the first setText already updates the counter.
        inputWatcher.setCounterView(lengthView);
        boolean isAscii = PrefsUtils.getPrefBoolean(getActivity(), "isAscii", false);
        // Restores the most recent history entry for the stored mode, or "" if there is none.
        String lastInput = loadLastInput(isAscii);
        inputText = view.findViewById(R.id.edit_data);
        inputText.addTextChangedListener(inputWatcher);
        inputText.setText(lastInput);

        // In hex mode, touches open the hex editor instead of the keyboard; see onInputTouch.
        inputText.setOnTouchListener((v, event) -> onInputTouch(v, event));

        lfCheck = view.findViewById(R.id.data_append_line_feed);
        crCheck = view.findViewById(R.id.data_append_carriage_return);
        crCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> onCrChanged(compoundButton, isChecked));
        asciiCheck = view.findViewById(R.id.data_type);
        asciiCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> onAsciiChanged(compoundButton, isChecked));

        // Called after the listener is attached, so a stored mode that differs from the box's
        // current state runs onAsciiChanged. That applies the hint, the watcher's mode and its max
        // length.
        asciiCheck.setChecked(isAscii);

        long prefLong = PrefsUtils.getPrefLong(
                //配置发送间隔的时间,默认是20毫秒
                getActivity(), "send_interval", MIN_INTERVAL_MS);
        intervalText = view.findViewById(R.id.edit_interval);
        intervalText.setText(String.valueOf(prefLong));
        // Stores the interval as the user types, but only when it lies within 20..4000.
        // startSending applies the same check again when it reads the field.
        intervalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    long tmpInterval = Long.valueOf(s.toString());
                    if (tmpInterval >= MIN_INTERVAL_MS &&
                            tmpInterval <= MAX_INTERVAL_MS) {
                        PrefsUtils.putPrefLong(getActivity(), "send_interval", tmpInterval);
                    }
                }
            }
        });

        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        historyButton.setOnClickListener(this);

        View show = view.findViewById(R.id.txt_show);
        show.setOnClickListener(this);
    }

    /**
     * Runs on the main thread. Scrolls the list to the newest line and refreshes the rx counter,
     * which onReceived has already advanced.
     */
    private void appendLog(String message) {
        logAdapter.addMessage(message);
        logList.setSelection(logAdapter.getCount() - 1);
        rxCountView.setText(String.valueOf(rxBytes));
    }

    /**
     * While checked, every control that could change what is sent is disabled, and the one-shot
     * send button too; unchecking turns them back on and stops the timers.
     */
    private void onStartToggled(CompoundButton button, boolean isChecked) {
        intervalText.setEnabled(!isChecked);
        inputText.setEnabled(!isChecked);
        asciiCheck.setEnabled(!isChecked);
        sendButton.setEnabled(!isChecked);
        historyButton.setEnabled(!isChecked);
        if (isChecked) {
            startSending();
        } else {
            stopTimers();
        }
    }

    /**
     * In hex mode, ACTION_DOWN opens HexInputActivity with the current text and a limit of 40 hex
     * characters, or 34 when encoding is on (two per byte). Returning true consumes the touch so
     * the EditText does not handle it. In ASCII mode the touch passes through to normal editing.
     */
    private boolean onInputTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (inputMode == INPUT_MODE_HEX) {
                int maxLength = (LeProxy.encodingEnabled ? 17 : 20) * 2;
                HexInputActivity.startForResult(
                        DataTransFragment.this, inputText.getText().toString(), maxLength);
                return true;
            }
        }
        return false;
    }

    private void onCrChanged(CompoundButton button, boolean isChecked) {
        lfCheck.setEnabled(isChecked);
        if (!isChecked) {
            lfCheck.setChecked(false);
        }
    }

    /**
     * Saves the mode and sets the watcher's limit: 20 characters in ASCII, 40 hex digits in hex,
     * or 17 and 34 with encoding. It then loads that mode's last history entry into the input.
     */
    private void onAsciiChanged(CompoundButton button, boolean isChecked) {
        PrefsUtils.putPrefBoolean(getActivity(), "isAscii", isChecked);
        if (isChecked) {
            inputText.setHint(R.string.ascii_length);
            inputMode = INPUT_MODE_ASCII;
            inputWatcher.setMaxLength(LeProxy.encodingEnabled ? 17 : 20);
        } else {
            inputText.setHint(R.string.btn_hex);
            inputMode = INPUT_MODE_HEX;
            inputWatcher.setMaxLength((LeProxy.encodingEnabled ? 17 : 20) * 2);
        }
        inputWatcher.setMode(inputMode);
        String lastInput = loadLastInput(isChecked);
        inputText.setText(lastInput);
    }

    private void setInputText(String data) {
        inputText.setText(data);
    }

    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LeProxy.ACTION_GATT_DISCONNECTED");
        return filter;
    }

    // Appends CR, or CR LF, to the data when the corresponding boxes are checked
    private byte[] appendTerminator(byte[] data) {
        int extraBytes = 0;
        if (crCheck.isChecked()) extraBytes++;
        if (lfCheck.isChecked()) extraBytes++;
        if (!crCheck.isChecked()) {
            return data;
        }
        byte[] newData = new byte[data.length + extraBytes];
        System.arraycopy(data, 0, newData, 0, data.length);

        if (lfCheck.isChecked()) {
            newData[newData.length - 2] = 0x0D;
            newData[newData.length - 1] = 0x0A;
            return newData;
        }
        newData[newData.length - 1] = 0x0D;
        return newData;
    }

    /**
     * Returns the name of the first entry of loadRecent for the given mode, or "" when there are
     * none.
     */
    private String loadLastInput(boolean isAscii) {
        TxHistoryDatabase db = new TxHistoryDatabase(getActivity());
        List<ImageHeader> list = db.loadRecent(0, isAscii);
        db.close();
        return list.size() > 0 ? list.get(0).name : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Counters are restored before bindViews writes them into their views.
        restoreState(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_data_trans, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what onCreate set up: the receive thread, the log, the broadcast registration,
        // any running timers and the wake lock.
        receiveThread.quitLooper();
        logAdapter.clearMessages();
        unregisterReceiver();
        stopTimers();
        wakeLock.release();
        LogUtils.logError(TAG, "onDestroy() - " + DataTransFragment.this.toString());
    }

    public void resetStartCheck() {
        if (startCheck != null) {
            startCheck.setChecked(false);
        }
    }

    /**
     * Removes statusReceiver from the LocalBroadcastManager; onDestroy calls it.
     */
    public void unregisterReceiver() {
        String message = "unregisterLocalBroadcast() - 注销广播";
        LogUtils.logDebug(TAG, message);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        bleManager.setCallback(dataListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.logError(TAG, "onSaveInstanceState() - " + DataTransFragment.this.toString());
        outState.putLong("rx_byte_len", rxBytes);
        outState.putLong("tx_byte_len", txBytes);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.logError(TAG, "onViewStateRestored() - " + DataTransFragment.this.toString());
        restoreState(savedInstanceState);
    }

    /**
     * Ignored while timed sending runs. Otherwise it zeroes both counters and the clock, empties
     * the log and refreshes the three views.
     */
    public void clearData() {
        if (sendTimer == null) {
            txBytes = 0;
            rxBytes = 0;
            elapsedMs = 0;
            logAdapter.clearMessages();
            txCountView.setText(String.valueOf(txBytes));
            rxCountView.setText(String.valueOf(rxBytes));
            timeView.setText(TimeUtils.formatDuration(elapsedMs));
            LogUtils.logError(TAG, "clearData()");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_history:
                showHistory();
                break;
            case R.id.btn_send:
                // One-shot send, allowed only when the timer is not running. The text is saved to
                // history and converted for the current mode, and sendInChunks adds the terminator
                // and splits it.
                if (sendTimer == null) {
                    String text = inputText.getText().toString();
                    if (!text.equals("")) {
                        saveRecord(text);
                        if (inputMode == INPUT_MODE_HEX) {
                            pendingData = HexUtil.hexToBytes(text);
                        } else if (inputMode == INPUT_MODE_ASCII) {
                            pendingData = text.getBytes();
                        }
                        sendInChunks(pendingData);
                    }
                }
                break;
            case R.id.txt_show: {
                Intent intent = new Intent(getActivity(), TxtActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the hex string from HexInputActivity and shows its byte count, rounding an odd
        // digit up. For example, 5 hex digits count as 3 bytes and 6 as 3.
        if (resultCode == Activity.RESULT_OK && requestCode == HexInputActivity.REQUEST_CODE) {
            String hex = data.getStringExtra("extra_hex_string");
            inputText.setText(hex);
            int length = hex.length();
            int byteCount = length % 2 == 0 ? length / 2 : length / 2 + 1;
            lengthView.setText(String.valueOf(byteCount));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logError(TAG, "onCreate() - " + DataTransFragment.this.toString());
        bleManager = LeProxy.getInstance(getActivity());
        // The same 40 or 34 hex-digit limit that onInputTouch uses; onAsciiChanged later changes
        // it when the mode changes.
        int maxLength = (LeProxy.encodingEnabled ? 17 : 20) * 2;
        inputWatcher = new HexInputWatcher(getActivity(), null, 0, maxLength, null);
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running so timed sending continues with the screen
        // off; it stays held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ttc-ble:wakeLockTag");
        wakeLock.acquire();
        logAdapter = new LogAdapter(getActivity());
        registerReceiver();
        // Received values are handled in order by this thread through onReceived. It must start
        // before dataListener, registered just above, delivers any data.
        receiveThread = new MessageThread((data) -> onReceived(data));
        receiveThread.start();
    }

    /**
     * Paired with unregisterReceiver, which onDestroy calls.
     */
    public void registerReceiver() {
        LogUtils.logDebug(TAG, "registerLocalBroadcast() - 注册广播");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, createFilter());
        bleManager.addCallback(dataListener);
    }
}
