/*
 * Drives a BLE peripheral test screen: it sets up and toggles advertising through the shared
 * PeripheralService, sends typed text once or repeatedly on a Timer, and logs received writes in a
 * list. Three threads touch the byte counters: broadcast delivery on the main thread, the send
 * Timer and the once-a-second rate Timer. The two window counters are guarded by the fragment's
 * own monitor, and the Timer threads hand UI updates to UiHandler as message 2018 (refresh sent
 * total) or 2019 (refresh rates and elapsed time). The rate timer and receiver live from onCreate
 * to onDestroy; views exist from onViewCreated.
 */
package ui.peripheral;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util.HexUtil;
import db.TxHistoryDatabase;
import app.util.TimeUtils;
import app.ble.util.PrefsUtils;
import app.text.LengthLimitWatcher;
import app.text.TextBytes;
import app.firmware2.ImageHeader;
import logview.LogAdapter;
import ui.dialog.TxHistoryDialog;
import com.telvitor.slaver.PeripheralService;
import com.telvitor.ble_datatrans.R;

public class PeripheralFragment extends Fragment implements View.OnClickListener {
    private PeripheralService service;
    /**
     * Payload captured when repeat sending starts; later edits to the input box don't change it
     * until sending restarts.
     */
    private byte[] sendData;
    private LogAdapter historyAdapter;
    private Timer sendTimer;
    private Timer rateTimer;
    private EditText intervalEdit, advDataEdit, deviceNameEdit, sendEdit;
    private TextView txTotalText, rxTotalText, elapsedText;
    private TextView txRateText, rxRateText;
    private TextView mtuText;
    private TextView resetView;
    private Spinner powerSpinner, modeSpinner;
    private ListView historyList;
    /**
     * Running totals since the last reset; elapsedMs only advances while repeat sending is active.
     */
    private long rxTotal, txTotal, elapsedMs;
    /**
     * Bytes received and bytes sent since the rate window last reset, read and cleared by the rate
     * timer under the fragment's lock; rxRate accumulates sent bytes and feeds the tx rate text.
     */
    private int rxRate, rxBytesTick;
    /**
     * Passed to startAdvertising; follows the connect checkbox and starts true.
     */
    private boolean connectable = true;
    private ToggleButton advertiseToggle;
    private Button sendButton;
    private ImageView historyButton;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private LengthLimitWatcher payloadHelper;

    private final Handler uiHandler = new UiHandler();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "PeripheralService.ACTION_WRITE_REQUEST":
                    byte[] data = intent.getByteArrayExtra("PeripheralService.EXTRA_DATA");
                    if (data != null) {
                        // Each write is logged with a millisecond timestamp, its hex form and the
                        // bytes decoded with the platform default charset, then the list scrolls
                        // to the new last row.
                        historyAdapter.addMessage(TimeUtils.formatNow("HH:mm:ss.SSS - ") + HexUtil.toHex(data) + "/" + new String(data));
                        historyList.setSelection(historyAdapter.getCount() - 1);
                        rxTotal += data.length;
                        // rxBytesTick is shared with the rate timer thread, so it is updated under
                        // the same monitor the timer uses.
                        synchronized (PeripheralFragment.this) {
                            rxBytesTick += data.length;
                        }
                        rxTotalText.setText(String.valueOf(rxTotal));
                    }
                    break;
                case "PeripheralService.ACTION_MTU_CHANGED":
                    // Falls back to 23, the default ATT MTU, when the extra is absent.
                    int mtu = intent.getIntExtra("PeripheralService.EXTRA_MTU", 23);
                    mtuText.setText(String.valueOf(mtu));
                    // Three bytes of each ATT packet go to the opcode and handle, so an MTU of 23
                    // allows 20 payload bytes in the input box.
                    payloadHelper.setMaxLength(mtu - 3);
                    sendEdit.invalidate();
                    break;
            }
        }
    };

    // Reset counters
    private void resetCounters() {
        // Only totals, elapsed time and the log are cleared; the rate window counters keep their
        // own five-tick reset.
        txTotal = rxTotal = elapsedMs = 0;
        rxTotalText.setText(String.valueOf(rxTotal));
        txTotalText.setText(String.valueOf(txTotal));
        historyAdapter.clearMessages();
        elapsedText.setText("00:00");
    }

    private void onPermissionsResult(Map<String, Boolean> result) {
        // Advertising starts only if every requested permission was granted; any denial leaves it
        // stopped.
        if (!result.containsValue(false)) {
            startAdvertising();
        }
    }

    private String loadDeviceName() {
        TxHistoryDatabase db = new TxHistoryDatabase(requireContext());
        // The first record of loadRecent(2, true) supplies the text restored into the input box;
        // with none, the box starts empty.
        List txList = db.loadRecent(2, true);
        db.close();
        if (txList.size() > 0) {
            return ((ImageHeader) txList.get(0)).name;
        }
        return "";
    }

    private void saveDeviceName(String name) {
        TxHistoryDatabase db = new TxHistoryDatabase(requireContext());
        // Stores the text as an ImageHeader stamped with the current time, which loadDeviceName
        // and showHistoryDialog later read back from the same store.
        ImageHeader header = new ImageHeader(2, System.currentTimeMillis(), name, true);
        db.upsert(header);
        db.close();
    }

    private void sendText() {
        // Text is trimmed, and blank input sends nothing and saves nothing.
        String text = sendEdit.getText().toString().trim();
        if (text.length() > 0) {
            // Saved to history before sending, so it is kept even if the send fails.
            saveDeviceName(text);
            byte[] data = TextBytes.toBytes(text);
            // The sent total grows only when the service reports success; message 2018 then
            // refreshes its text on the UI thread.
            if (service.send(data)) {
                txTotal += data.length;
                uiHandler.sendEmptyMessage(2018);
            }
        }
    }

    /**
     * Called with the inverse of the repeat checkbox, so while repeat sending runs, the payload,
     * interval, advertising settings and single send are locked.
     */
    private void setControlsEnabled(boolean enabled) {
        sendEdit.setEnabled(enabled);
        historyButton.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        intervalEdit.setEnabled(enabled);
        deviceNameEdit.setEnabled(enabled);
        advDataEdit.setEnabled(enabled);
        resetView.setEnabled(enabled);
        advertiseToggle.setEnabled(enabled);
    }

    private final TxHistoryDialog.TxSelectListener selectListener = new TxHistoryDialog.TxSelectListener() {
        @Override
        public void onTxSelected(String text) {
            sendEdit.setText(text);
        }
    };
    private void showHistoryDialog() {
        TxHistoryDatabase db = new TxHistoryDatabase(requireContext());
        List txList = db.loadRecent(2, true);
        db.close();
        // The dialog opens only when there is saved history; picking an entry fills the input box
        // through selectListener.
        if (txList.size() > 0) {
            (new TxHistoryDialog(requireContext(), txList, selectListener, sendEdit)).show();
        }
    }

    // Start advertising with given parameters
    private void startAdvertising() {
        // Spinner positions go through as indexes: mode 0 to 2 is Low Power to Low Latency and
        // power 0 to 3 is Ultra Low to High, matching the arrays built in onViewCreated.
        service.startAdvertising(
            deviceNameEdit.getText().toString().trim(),
            modeSpinner.getSelectedItemPosition(),
            powerSpinner.getSelectedItemPosition(),
            TextBytes.toBytes(advDataEdit.getText().toString().trim()),
            connectable
        );
    }

    // Start periodic updates
    private void startRateTimer() {
        // The null check keeps a second call from starting a second timer.
        if (rateTimer == null) {
            rateTimer = new Timer();
            rateTimer.schedule(new TimerTask() {
                int ticks;

                @Override
                public void run() {
                    // Elapsed time only counts seconds during which repeat sending is active.
                    if (sendTimer != null) {
                        elapsedMs += 1000L;
                    }

                    ticks++;
                    Message msg = new Message();
                    msg.what = 2019;
                    // Held while reading and clearing the counters so a concurrent send or receive
                    // isn't lost between the division and the reset.
                    synchronized (PeripheralFragment.this) {
                        // Averages over the ticks in the current window: 600 bytes received after
                        // 3 ticks gives arg1 = 200 Byte/s.
                        msg.arg1 = rxBytesTick / ticks;
                        msg.arg2 = rxRate / ticks;
                        uiHandler.sendMessage(msg);

                        // Every fifth tick starts a new window, so the shown rate reflects at most
                        // the last five seconds.
                        if (ticks % 5 == 0) {
                            ticks = rxBytesTick = rxRate = 0;
                        }
                    }
                }
            }, 1000L, 1000L);
        }
    }

    // Start periodic send data
    private void startSending() {
        // Does nothing if already sending or if the input box is empty.
        if (sendTimer == null) {
            String strValue = sendEdit.getText().toString();
            if (!strValue.equals("")) {
                sendData = TextBytes.toBytes(strValue);
                String text = intervalEdit.getText().toString();
                // The stored interval, default 20 ms, is used unless the box holds a whole number
                // from 10 to 4000; an entry of 5 falls back to the stored value.
                long interval = PrefsUtils.getPrefLong(requireContext(), "slaver_send_interval", 20L);
                if (!text.equals("")) {
                    int enteredInterval = Integer.parseInt(text);
                    if (enteredInterval >= 10 && enteredInterval <= 4000) {
                        interval = enteredInterval;
                    }
                }
                saveDeviceName(strValue);
                // Writing the chosen interval back shows the value actually used and, through the
                // interval watcher, saves it as the preference.
                intervalEdit.setText(String.valueOf(interval));
                sendTimer = new Timer();
                // Fires at once and then every interval milliseconds on the Timer thread; each
                // successful send adds to the sent total and the rate window, then posts 2018.
                sendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (service.send(sendData)) {
                            txTotal += sendData.length;
                            synchronized (PeripheralFragment.this) {
                                rxRate += sendData.length;
                            }
                            uiHandler.sendEmptyMessage(2018);
                        }
                    }
                }, 0, interval);
            }
        }
    }

    // Stop periodic sending
    private void stopSending() {
        // Clearing the field after cancel lets startSending start a new timer and stops elapsed
        // time from counting.
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
    }

    private void stopRateTimer() {
        if (rateTimer != null) {
            rateTimer.cancel();
            rateTimer = null;
        }
    }

    /* ------------------------------------------------------------
     * Event Listener
     * ------------------------------------------------------------ */
    private final CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.slaver_adv_toggle) {
                if (isChecked) {
                    // From Android 12 (API 31) advertising needs the BLUETOOTH_ADVERTISE and
                    // BLUETOOTH_CONNECT runtime permissions, so the start is deferred to
                    // onPermissionsResult.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        startAdvertising();
                    } else {
                        permissionLauncher.launch(new String[]{
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT
                        });
                    }
                } else {
                    service.stopAdvertising();
                }
            } else if (id == R.id.slaver_repeat_send) {
                // Controls are locked before sending starts and unlocked when it stops.
                setControlsEnabled(!isChecked);
                if (isChecked) {
                    startSending();
                } else {
                    stopSending();
                }
            } else if (buttonView.getId() == R.id.slaver_connect) {
                connectable = isChecked;
            }
        }
    };

    /* ------------------------------------------------------------
     * Override Method
     * ------------------------------------------------------------ */
    // @ Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.peripheral_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both timers and unregisters the receiver, pairing the setup done in onCreate.
        stopSending();
        stopRateTimer();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tx-Power list
        String[] powers = new String[]{"Ultra Low", "Low", "Medium", "High"};
        ArrayAdapter<String> powerAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, powers);
        powerSpinner = (Spinner) view.findViewById(R.id.slaver_power);
        powerSpinner.setAdapter(powerAdapter);
        powerSpinner.setSelection(3);
        // Mode list
        String[] modes = new String[]{"Low Power", "Balanced", "Low Latency"};
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, modes);
        modeSpinner = (Spinner) view.findViewById(R.id.slaver_mode);
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setSelection(2);
        // Edit-text
        deviceNameEdit = (EditText) view.findViewById(R.id.slaver_device_name);
        advDataEdit = (EditText) view.findViewById(R.id.slaver_service_data);
        deviceNameEdit.setText(Build.MODEL);

        sendEdit = (EditText) view.findViewById(R.id.slaver_input_text);
        TextView textBytes = (TextView) view.findViewById(R.id.slaver_input_bytes);
        payloadHelper = new LengthLimitWatcher(requireContext(), sendEdit, textBytes);
        sendEdit.addTextChangedListener(payloadHelper);
        // Set after the watcher is attached, so the restored text passes through it.
        sendEdit.setText(loadDeviceName());

        long interval = PrefsUtils.getPrefLong(requireContext(), "slaver_send_interval", 20L);
        intervalEdit = (EditText) view.findViewById(R.id.slaver_interval);
        intervalEdit.setText(String.valueOf(interval));

        intervalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only values from 10 to 4000 are persisted; out-of-range entries stay in the box
                // but startSending ignores them.
                if (s.length() > 0) {
                    long interval = Long.parseLong(s.toString());
                    if (interval >= 10 && interval <= 4000) {
                        PrefsUtils.putPrefLong(requireContext(), "slaver_send_interval", interval);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        historyAdapter = new LogAdapter(requireContext());
        historyList = (ListView) view.findViewById(R.id.slaver_message_panel);
        historyList.setAdapter(historyAdapter);

        rxTotalText = (TextView) view.findViewById(R.id.slaver_byte_total_receive);
        txTotalText = (TextView) view.findViewById(R.id.slaver_byte_total_send);
        rxRateText = (TextView) view.findViewById(R.id.slaver_byte_rx_speed);
        txRateText = (TextView) view.findViewById(R.id.slaver_byte_tx_speed);
        elapsedText = (TextView) view.findViewById(R.id.slaver_time_total);
        mtuText = (TextView) view.findViewById(R.id.slaver_byte_max);

        resetView = (TextView) view.findViewById(R.id.slaver_reset);
        resetView.setOnClickListener(this);

        historyButton = (ImageView) view.findViewById(R.id.slaver_history);
        historyButton.setOnClickListener(this);

        sendButton = (Button) view.findViewById(R.id.slaver_send_text);
        sendButton.setOnClickListener(this);

        advertiseToggle = (ToggleButton) view.findViewById(R.id.slaver_adv_toggle);
        advertiseToggle.setOnCheckedChangeListener(toggleListener);

        CheckBox repeat = (CheckBox) view.findViewById(R.id.slaver_repeat_send);
        repeat.setOnCheckedChangeListener(toggleListener);
        CheckBox connect = (CheckBox) view.findViewById(R.id.slaver_connect);
        connect.setOnCheckedChangeListener(toggleListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.slaver_reset) {
            resetCounters();
        } else if (id == R.id.slaver_history) {
            showHistoryDialog();
        } else if (id == R.id.slaver_send_text) {
            sendText();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.service = PeripheralService.getInstance();

        // ACTION_CONNECTED and ACTION_DISCONNECTED are registered too, but the receiver's switch
        // only acts on write requests and MTU changes.
        IntentFilter receiverTypes = new IntentFilter("PeripheralService.ACTION_WRITE_REQUEST");
        receiverTypes.addAction("PeripheralService.ACTION_CONNECTED");
        receiverTypes.addAction("PeripheralService.ACTION_DISCONNECTED");
        receiverTypes.addAction("PeripheralService.ACTION_MTU_CHANGED");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, receiverTypes);

        // The rate timer runs for the fragment's whole life, not only while sending, so receive
        // rates are shown too.
        startRateTimer();
        // Activity result launchers must be registered before the fragment is started, which is
        // why this happens in onCreate rather than when the toggle is checked.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            permissions -> onPermissionsResult(permissions));
    }

    /**
     * Built on the thread that creates the fragment, so messages from the Timer threads run on
     * that thread's looper, where views may be touched.
     */
    private class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 2018) {
                txTotalText.setText(String.valueOf(txTotal));
            } else if (what == 2019) {
                // arg1 is the received-bytes average and arg2 the sent-bytes average from the rate
                // timer.
                rxRateText.setText(msg.arg1 + "Byte/s");
                txRateText.setText(msg.arg2 + "Byte/s");
                elapsedText.setText(TimeUtils.formatDuration(elapsedMs));
            }
        }
    }
}
