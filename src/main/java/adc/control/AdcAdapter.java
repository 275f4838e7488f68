/*
 * Runs a list of six ADC channels and the BLE exchange that measures one of them through the
 * command sender. A click on a row's button checks the typed level, starts a 6-second watchdog,
 * sends adc_cfg with the packet's flags and the level, and later queries the state. onDataReceived
 * then polls the state until bit 0 reports completion, requests adc_data, turns the reply into the
 * packet's ratio and ends the sync. currentIndex, dacDone and waiting hold the state of that
 * exchange. stopSync and resetState end it on a result, on the timeout or in onStop.
 */
package adc.control;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.ble.model.Packet;
import app.util.ToastUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.HexUtil;
import ble2.AppConfig;
import ble2.ConfigParam;

final class AdcAdapter extends BaseParamAdapter {
    private final String tag = "AdcAdapter";

    /**
     * -1 means no exchange is running; otherwise it is a list position (0–5), not an ADC number.
     */
    private int currentIndex = -1;  //当前正在配置的ADC
    /**
     * False while the conversion state is being polled. It turns true once a state reply had bit 0
     * set and adc_data was requested, so the next reply is read as the measured value.
     */
    private boolean dacDone = false;
    /**
     * Only startTimer sets this; replies that arrive while it is false are ignored.
     */
    private boolean waiting = false;
    private final CommandSender sender = commandSender;
    /**
     * The 6-second watchdog; it is non-null exactly while a sync is in progress, which is what
     * stopSync and startTimer test.
     */
    private Timer timer;
    private List channels = new ArrayList();  //除ADC4和ADC6之外的6个通道

    AdcAdapter(ControlActivity act) {
        super(act, 4);
        // Builds the list in channel order and skips 4 and 6, so positions 0–5 hold channels 0, 1,
        // 2, 3, 5 and 7.
        for (int i = 0; i < 8; i++) {
            if (i == 4 || i == 6) continue;
            channels.add(new Packet(i, i));
        }
    }

    @Override
    protected void onIndexChanged(int newIndex) {
    }

    /**
     * Cancels the watchdog and broadcasts ACTION_SYNC_DONE. The broadcast sits inside the null
     * check, so a second call after the sync has ended, as when a result and the timeout meet,
     * sends no second broadcast.
     */
    private void stopSync() {
        if (timer != null) {
            timer.cancel();
            timer = null;

            Intent intent = new Intent("com.telvitor.ble_datatrans.ui.ControlActivity.ACTION_SYNC_DONE");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    private void resetState() {
        currentIndex = -1;
        dacDone = false;
        waiting = false;
    }

    /**
     * Does nothing while a watchdog is running, so a second click during a sync neither restarts
     * the 6 s window nor shows the progress again; only currentIndex changes.
     */
    private void startTimer() {
        if (timer == null) {
            waiting = true;
            activity.showSyncProgress(R.string.state_syncing_config, 6000);
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Taking the adapter's monitor makes the timeout reset exclusive with the
                    // synchronized onDataReceived, so a reply is never half-processed while the
                    // state is cleared.
                    synchronized (AdcAdapter.this) {
                        stopSync();
                        resetState();
                    }
                }
            }, 6000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSync();
        resetState();
    }

    @Override
    protected synchronized void onDataReceived(byte[] data) {
        // Drops data that arrives with no exchange running, including data after the timeout or
        // onStop.
        if(currentIndex == -1 || !waiting) return;
        if(dacDone){
            short result = HexUtil.bytesToShort(data[1], data[0]);
            // list position to ADC channel number (ADC4 and ADC6 are skipped)
            int index = currentIndex;
            if(currentIndex == 4) index = 5;
            else if(currentIndex == 5) index = 7;

            Log.i(tag, "读取电压值ADC" + index + "：" + result);
            Packet packet = (Packet)channels.get(currentIndex);
            // The ratio is the result times 1.25 over the packet's maximum value: a result equal
            // to getMaxValue() gives 1.25, and half of it gives 0.625.
            packet.setRatio((float) result / packet.getMaxValue() * 1.25f);
            notifyDataSetChanged();

            // Cancelling the watchdog here keeps it from firing later and resetting an exchange
            // started after this one.
            stopSync();
            resetState();
        }else{
            // Bit 0 of the first byte marks a finished conversion and leads to the adc_data
            // request. Otherwise the state is queried again after 500 ms, and this repeats until
            // the bit is set or the watchdog ends the sync.
            if((data[0] & 0x01) == 1) {
                Log.i(tag, "DAC转换结果：" + String.format("0x%02x", data[0]));
                dacDone = true;
                sender.sendCommand(ConfigParam.adc_data);
            } else {
                Log.w(tag, "ADC转换结果：" + String.format("0x%02x", data[0]));
                // A new one-shot timer is made for each poll; cancelling it inside run ends its
                // background thread once the command is sent.
                final Timer pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sender.sendCommand(ConfigParam.func_state_0);
                        pollTimer.cancel();
                    }
                }, 500);
            }
        }
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's views so a recycled convertView skips the findViewById lookups.
     */
    private static class AdcViewHolder {
        Button channelButton;
        EditText valueInput;
        TextView resultText;
        Spinner modeSpinner;
        Spinner refSpinner;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AdcViewHolder holder;
        if (convertView == null) {
            // New rows inflate the layout and store their holder in the view tag; recycled rows
            // take the holder back from the tag.
            convertView = LayoutInflater.from(activity).inflate(R.layout.lac_adc_item, null);
            holder = new AdcViewHolder();
            holder.channelButton = (Button) convertView.findViewById(R.id.button);
            holder.modeSpinner = (Spinner) convertView.findViewById(R.id.spinnerAdcMode);
            holder.refSpinner = (Spinner) convertView.findViewById(R.id.spinnerAdcReference);
            holder.valueInput = (EditText) convertView.findViewById(R.id.editValue);
            holder.resultText = (TextView) convertView.findViewById(R.id.textResult);
            convertView.setTag(holder);
        } else {
            holder = (AdcViewHolder) convertView.getTag();
        }

        final Packet packet = (Packet) channels.get(position);

        // Adapters and listeners are rebuilt on every bind, so each listener acts on the packet at
        // this position even when the row view is recycled.
        String[] mode = activity.getResources().getStringArray(R.array.adc_mode);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_adc_item, mode);
        adapter.setDropDownViewResource(R.layout.spinner_adc_item);
        holder.modeSpinner.setAdapter(adapter);
        holder.modeSpinner.setSelection(packet.getRange());
        holder.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
                int flags = packet.getFlags();
                // mode is kept in bits 4~5
                switch (p) {
                    case 0:
                        flags = flags & 0xCF;
                        break;
                    case 1:
                        flags = (flags & 0xEF) | 0x20;
                        break;
                    case 2:
                        flags = (flags | 0x10) & 0xDF;
                        break;
                    case 3:
                        flags = flags | 0x30;
                        break;
                    default:
                        break;
                }

                packet.setFlags(flags);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final AdcViewHolder capturedHolder = holder;
        holder.refSpinner.setAdapter(new StringListAdapter(activity));
        holder.refSpinner.setSelection(packet.getMode());
        holder.refSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
                // only the first reference can be chosen
                if(p != 0) {
                    capturedHolder.refSpinner.setSelection(0);
                    return;
                }

                int flags = packet.getFlags();
                // Maps the choice to bits 7–6 as 0 → 00, 1 → 10, 2 → 01, 3 → 11 and keeps the
                // lower six bits; for example, flags 0xE5 with choice 0 gives 0x25.
                switch (p) {
                    case 0:
                        flags = flags & 0x3F;
                        break;
                    case 1:
                        flags = (flags & 0xBF) | 0x80;
                        break;
                    case 2:
                        flags = (flags | 0x40) & 0x7F;
                        break;
                    case 3:
                        flags = flags | 0xC0;
                        break;
                    default:
                        break;
                }

                packet.setFlags(flags);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.channelButton.setText("ADC" + packet.getId());
        holder.channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = capturedHolder.valueInput.getText().toString();
                // An empty field shows only a prompt. A non-integer shows the same 1–200 range
                // message as an out-of-range value.
                if(value.equals("")) {
                    ToastUtils.showToastResId(activity, R.string.status_input_required);
                    return;
                }

                int x;
                try {
                    x = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    ToastUtils.showToast(activity, String.format(activity.getString(R.string.error_ADC0), 1, 200));
                    return;
                }
                packet.setLevel(x);
                if(x < 1 || x > 200) {
                    String error = String.format(activity.getString(R.string.error_ADC0), 1, 200);
                    ToastUtils.showToast(activity, error);
                    return;
                }

                // The watchdog starts before the command is sent, so the 6 s window covers the
                // whole exchange. currentIndex is how onDataReceived finds the packet to update.
                startTimer();
                currentIndex = position;
                // The payload is two bytes, the packet's flags and the level, each cut to a byte;
                // a level in 1–200 fits in an unsigned byte.
                sender.sendCommandWithData(ConfigParam.adc_cfg, new byte[] {(byte) packet.getFlags(), (byte) x});
                Log.i("AdcAdapter", "配置ADC" + packet.getId() + ": " + HexUtil.toHexString((byte) packet.getFlags()) + " " + x);

                // The first state query goes out AppConfig.timeoutSeconds + 100 milliseconds after
                // the configuration, and its reply starts the polling in onDataReceived.
                final Timer stateTimer = new Timer();
                stateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sender.sendCommand(ConfigParam.func_state_0);
                        stateTimer.cancel();
                    }
                }, AppConfig.timeoutSeconds + 100);
            }
        });

        if(packet.getRatio() != 0) {
            // A ratio of 0.8 shows as "0.80", and a zero ratio shows as "0".
            holder.resultText.setText(new DecimalFormat("0.00").format(packet.getRatio()));
        } else {
            holder.resultText.setText("0");
        }

        // A zero level leaves the field empty, so the row waits for input instead of showing 0.
        if(packet.getLevel() != 0) holder.valueInput.setText(String.valueOf(packet.getLevel()));
        else holder.valueInput.setText("");

        return convertView;
    }
}
