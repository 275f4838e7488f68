/*
 * Runs a list of two ADC channels and the BLE exchange that measures one of them. A row's button
 * goes through ConfigClickListener, which checks the connection and the typed value.
 * configureChannel then starts a 6-second watchdog, sends adc_cfg with the packet's bytes and
 * queries the state later. onDataReceived polls the state until bit 0 reports completion, requests
 * adc_data and scales the 16-bit reply into a ratio, using a factor chosen by the packet's
 * reference setting. currentIndex, dacDone and waiting hold the state of that exchange, and
 * stopSync and resetState end it on a result, on the timeout or in onStop.
 */
package adc.control;

import android.content.Intent;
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
import app.ble.util.LogUtils;
import app.util.ToastUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.HexUtil;
import ble2.AppConfig;
import ble2.ConfigParam;

final class Cc2640AdcAdapter extends BaseParamAdapter {
    /**
     * Turns true once a state reply had bit 0 set and adc_data was requested, so the next reply is
     * read as the sample.
     */
    private boolean dacDone = false;
    /**
     * Only startTimer sets this; replies that arrive while it is false are ignored.
     */
    private boolean waiting = false;
    private final CommandSender sender = commandSender;

    /**
     * -1 when idle; otherwise the list position (0 or 1) of the channel being measured.
     */
    private int currentIndex = -1;  //当前正在配置的ADC
    private final List channels;  //ADC0 ADC1
    /**
     * Non-null exactly while a sync is running; startTimer and stopSync both test it.
     */
    private Timer timer = null;

    Cc2640AdcAdapter(ControlActivity act) {
        super(act, 4);

        channels = new ArrayList();
        for (int i = 0; i < 2; i++) {
            // The second argument is i shifted left by 4: 0 for the first channel and 0x10 for the
            // second.
            Packet packet = new Packet(i, i << 4);
            channels.add(packet);
        }
    }

    @Override
    protected void onIndexChanged(int newIndex) {
    }

    /**
     * The broadcast sits inside the null check, so only the first call after a sync starts sends
     * ACTION_SYNC_DONE.
     */
    private void stopSync() {
        if (timer != null) {
            timer.cancel();
            timer = null;

            Intent intent = new Intent("com.telvitor.ble_datatrans.ui.ControlActivity.ACTION_SYNC_DONE");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Requires a voltage in 1–255; outside that range only a toast appears and no state changes.
     * The voltage is not in the payload, because adc_cfg carries packet.toBytes() and the voltage
     * shows up only in the log.
     */
    private void configureChannel(final int index, final int voltage){
        if(voltage < 1 || voltage > 255){
            String error = String.format(activity.getString(R.string.error_ADC0), 1, 255);
            ToastUtils.showToast(activity, error);
            return;
        }

        startTimer();
        currentIndex = index;
        final Packet packet = (Packet) channels.get(index);
        LogUtils.logInfo("CC2640AdcAdapter", "配置ADC" + packet.getId() + ": " + HexUtil.toHexString((byte) packet.getFlags()) + " " + voltage);

        sender.sendCommandWithData(ConfigParam.adc_cfg, packet.toBytes());
        // The state query goes out AppConfig.timeoutSeconds * 2 + 200 milliseconds after the
        // configuration, and its reply starts the polling in onDataReceived.
        final Timer stateTimer = new Timer();
        stateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sender.sendCommand(ConfigParam.func_state_0);
                stateTimer.cancel();
            }
        }, AppConfig.timeoutSeconds * 2 + 200);
    }

    private void resetState() {
        currentIndex = -1;
        dacDone = false;
        waiting = false;
    }

    /**
     * Does nothing while a watchdog runs, so a second configuration during a sync keeps the
     * original 6 s deadline.
     */
    private void startTimer() {
        if (timer == null) {
            waiting = true;
            activity.showSyncProgress(R.string.state_syncing_config, 6000);
            timer = new Timer();
            // If no final reply arrives within 6 s, the sync ends and the state is cleared, so
            // later replies are ignored.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopSync();
                    resetState();
                }
            }, 6 * 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSync();
        resetState();
    }

    @Override
    protected void onDataReceived(byte[] data) {
        // currentIndex is read only once, so the guard and the channel lookup below use the same
        // value.
        final int index = currentIndex;
        if(index == -1 || !waiting) return;
        if(dacDone){
            // Reads a little-endian 16-bit value: data {0x00, 0x08} gives 0x0800 = 2048. The short
            // cast makes values from 0x8000 up negative.
            short result = (short)(((data[1] & 0xFF) << 8) + (data[0] & 0xFF));

            Packet packet = (Packet) channels.get(index);

            // scale factor depends on the selected reference voltage
            switch (packet.getMode()) {
                // With a result of 2048, mode 1 gives about 1.65 and mode 0 about 2.15; any other
                // mode sets the ratio to 0.
                case 1:
                    packet.setRatio((float) result * (float)0.00080566405);
                    break;
                case 0:
                    packet.setRatio((float) result * (float)0.0010498047);
                    break;
                default:
                    packet.setRatio(0.0F);
                    break;
            }

            notifyDataSetChanged();

            // Cancelling the watchdog first keeps it from later resetting an exchange started
            // after this one.
            stopSync();
            resetState();
        }else {
            // Bit 0 of the first byte marks a finished conversion and leads to the adc_data
            // request. Otherwise the state is queried again after 500 ms, until the bit is set or
            // the watchdog ends the sync.
            if ((data[0] & 0x01) == 1) {
                LogUtils.logInfo("CC2640AdcAdapter", "DAC转换结果：" + String.format("[%02x]", data[0]));
                dacDone = true;
                sender.sendCommand(ConfigParam.adc_data);
            } else {
                LogUtils.logWarn("CC2640AdcAdapter", "ADC转换结果：" + String.format("[%02x]", data[0]));
                // A new one-shot timer is made for each poll; cancelling it inside run ends its
                // thread after the command is sent.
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
     * Holds a row's views so recycled rows skip the findViewById lookups.
     */
    private static class CcViewHolder {
        Button channelButton;
        EditText valueInput;
        TextView resultText;
        Spinner modeSpinner;
        Spinner refSpinner;
    }

    /**
     * Tied to one list position and that row's input field. A new one is made on every bind, so a
     * recycled row's button always refers to the position last drawn into it.
     */
    private class ConfigClickListener implements View.OnClickListener {
        EditText input;
        int channel;

        ConfigClickListener(int channel, EditText input) {
            this.channel = channel;
            this.input = input;
        }

        @Override
        public void onClick(View v) {
            // Without a connection only a toast appears; nothing is sent and no sync starts.
            if(!sender.isConnected()) {
                ToastUtils.showToastResId(activity, R.string.ble_not_connected);
            }
            else {
                String value = input.getText().toString();
                if(value.equals("")) {
                    ToastUtils.showToastResId(activity, R.string.status_input_required);
                    return;
                }

                int voltage;
                try {
                    // A non-integer gets the 1–255 range message here; the range itself is checked
                    // later in configureChannel.
                    voltage = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    ToastUtils.showToast(activity, String.format(activity.getString(R.string.error_ADC0), 1, 255));
                    return;
                }
                ((Packet)channels.get(channel)).setLevel(voltage);
                configureChannel(channel, voltage);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CcViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.cc2640_adc_item, null);
            holder = new CcViewHolder();
            holder.channelButton = (Button) convertView.findViewById(R.id.button);
            holder.modeSpinner = (Spinner) convertView.findViewById(R.id.spinnerAdcSampleTime);
            holder.refSpinner = (Spinner) convertView.findViewById(R.id.spinnerAdcReference);
            holder.valueInput = (EditText) convertView.findViewById(R.id.editValue);
            holder.resultText = (TextView) convertView.findViewById(R.id.textResult);
            convertView.setTag(holder);
        } else {
            holder = (CcViewHolder) convertView.getTag();
        }

        final Packet packet = (Packet) channels.get(position);

        // The sender's busy state is read only when a row is redrawn. While it is set, every control in the
        // row is disabled.
        if(sender.isBusy()) {
            holder.channelButton.setEnabled(false);
            holder.modeSpinner.setEnabled(false);
            holder.refSpinner.setEnabled(false);
            holder.valueInput.setEnabled(false);
        }
        else {
            holder.channelButton.setEnabled(true);
            holder.modeSpinner.setEnabled(true);
            holder.refSpinner.setEnabled(true);
            holder.valueInput.setEnabled(true);
        }

        String[] sampleTimes = activity.getResources().getStringArray(R.array.adc_sample_times);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_adc_item, sampleTimes);
        holder.modeSpinner.setAdapter(adapter);
        // Position i stands for code i + 3, which matches the +3 the listener adds, so position 0
        // is code 3.
        holder.modeSpinner.setSelection(packet.getCode() - 3);
        holder.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Keeps the upper nibble and writes i + 3 into bits 0–3; for example, flags 0x40
                // with i = 2 gives 0x45.
                int flags = (packet.getFlags() & 0xF0) + (i + 3);
                packet.setFlags(flags);

                LogUtils.logError("CC2640AdcAdapter", "ADC" + packet.getId() + "-N1采样时间(bit0~3): " + HexUtil.toHexString((byte) packet.getFlags()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String[] referenceVoltages = activity.getResources().getStringArray(R.array.adc_reference_voltage);
        ArrayAdapter<String> referenceVoltageAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_adc_item, referenceVoltages);
        holder.refSpinner.setAdapter(referenceVoltageAdapter);
        // The spinner's position comes back from packet.getMode(), which onDataReceived also uses
        // to pick the scale factor.
        holder.refSpinner.setSelection(packet.getMode());
        holder.refSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Keeps bits 0–5 and writes i into bits 6–7; for example, flags 0x13 with i = 1
                // gives 0x53.
                int flags = (packet.getFlags() & 0x3F) + (i << 6);
                packet.setFlags(flags);

                LogUtils.logError("CC2640AdcAdapter", "ADC" + packet.getId() + "-N1参考电压(bit6~7)" + HexUtil.toHexString((byte) packet.getFlags()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.channelButton.setText("ADC" + packet.getId());
        // Each bind makes a new listener that ties the button to this position and to this row's
        // input field.
        holder.channelButton.setOnClickListener(new ConfigClickListener(position, holder.valueInput));

        if(packet.getRatio() != 0) {
            // A ratio of 2.15 shows as "2.15", and a zero ratio shows as "0".
            holder.resultText.setText(new DecimalFormat("0.00").format(packet.getRatio()));
        } else {
            holder.resultText.setText("0");
        }

        // A zero level leaves the field empty.
        if(packet.getLevel() != 0) holder.valueInput.setText(String.valueOf(packet.getLevel()));
        else holder.valueInput.setText("");

        return convertView;
    }
}
