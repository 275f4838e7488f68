/*
 * Drives a PWM settings screen over BLE by reading an output-enable bitmask and each channel's
 * pwm_chn and duty-ratio values from the device in a fixed step sequence. The values are stored in
 * PwmChannel models and rendered one row per channel, with an enable switch and editable frequency
 * and duty fields. Reads go out through the inherited commandSender, and each reply arrives in
 * onDataReceived, which decodes it for the current step and, when autoAdvance is set, requests the
 * next step. Toggling a switch rewrites the whole bitmask, and the row buttons validate input
 * before writing one channel's value. An all-ones reply locks the controls.
 */
package adc.control;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import app.ble.model.PwmChannel;
import app.ble.util.ChipCodeMapper;
import app.ble.util.LogUtils;
import app.util.ToastUtils;
import ble2.ConfigParam;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;
import app.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

final class PwmAdapter extends BaseParamAdapter {

    private final String logTag = "CC2640PwmAdapter";
    /**
     * Four channels are created, ids 0 to 3, and getCount and getView cover just these.
     */
    private final List channels;
    /**
     * Bitmask of enabled outputs, bit n for channel n; filled from the step-0 reply and flipped by
     * toggleOutput before being written back as one byte.
     */
    private int pwmState;
    /**
     * Index of the parameter being read; -1 means no sequence is running and replies are ignored.
     */
    private int step = 0;
    /**
     * Cleared by an all-ones reply and never set back to true in this class.
     */
    private boolean dataValid = true;

    PwmAdapter(ControlActivity controlActivity) {
        super(controlActivity, 2);
        channels = new ArrayList();
        for (int j = 0; j < 4; j++)
            channels.add(new PwmChannel(j, 1024, 2097152));
    }

    /**
     * Maps step to the parameter read at that step: 0 is the state bitmask, then each channel
     * takes two steps, odd steps a pwm_chn parameter and even steps the matching pwm_duty_ratio;
     * for example step 3 is pwm_chn_1 and step 4 pwm_duty_ratio_1. Any other step yields null.
     */
    private ConfigParam currentCommand() {
        ConfigParam configParam;
        switch (step) {
            case 0:
                configParam = ConfigParam.func_state_1;
                break;
            case 1:
                configParam = ConfigParam.pwm_chn_0;
                break;
            case 2:
                configParam = ConfigParam.pwm_duty_ratio_0;
                break;
            case 3:
                configParam = ConfigParam.pwm_chn_1;
                break;
            case 4:
                configParam = ConfigParam.pwm_duty_ratio_1;
                break;
            case 5:
                configParam = ConfigParam.pwm_chn_2;
                break;
            case 6:
                configParam = ConfigParam.pwm_duty_ratio_2;
                break;
            case 7:
                configParam = ConfigParam.pwm_chn_3;
                break;
            case 8:
                configParam = ConfigParam.pwm_duty_ratio_3;
                break;
            case 9:
                configParam = ConfigParam.pwm_chn_4;
                break;
            case 10:
                configParam = ConfigParam.pwm_duty_ratio_4;
                break;
            case 11:
                configParam = ConfigParam.pwm_chn_5;
                break;
            case 12:
                configParam = ConfigParam.pwm_duty_ratio_5;
                break;
            default:
                configParam = null;
                break;
        }
        return configParam;
    }

    /**
     * Bit i of state sets channel i's ready flag; for example state 5 (binary 0101) makes channels
     * 0 and 2 ready and channels 1 and 3 not. Higher bits stay in pwmState but affect no channel.
     */
    private void applyState(int state) {
        pwmState = state;

        for (int i = 0; i < channels.size(); i++) {
            boolean isReady = (state >> i & 1) == 1;
            final PwmChannel ch = (PwmChannel) channels.get(i);
            ch.setReady(isReady);
        }
    }

    /**
     * Flips the channel's bit, for example pwmState 5 with channel 1 becomes 5 ^ 2 = 7, then
     * writes the low byte of the whole mask as the new state. An id outside 0 to 5 leaves the mask
     * unchanged but it is still written.
     */
    private void toggleOutput(final PwmChannel channel) {
        switch (channel.getId()) {
            case 0:
                pwmState ^= 1;
                break;
            case 1:
                pwmState ^= 2;
                break;
            case 2:
                pwmState ^= 4;
                break;
            case 3:
                pwmState ^= 8;
                break;
            case 4:
                pwmState ^= 16;
                break;
            case 5:
                pwmState ^= 32;
                break;
        }
        LogUtils.logInfo(logTag, "设置PWM状态：" + HexUtil.byteToHex((byte) pwmState));
        commandSender.writeParam(ConfigParam.func_state_1, new byte[]{(byte) pwmState});
        // The ready flag is flipped locally instead of being re-read, so the row enables or
        // disables its fields as soon as the list redraws.
        channel.setReady(!channel.isReady());
        notifyDataSetChanged();
    }

    /**
     * Posts the toast to the UI thread so this can be called from any thread.
     */
    private void showMessage(final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastResId(activity, resId);
            }
        });
    }

    /**
     * Each reply is decoded according to the current step, so replies must arrive in the same
     * order as the reads that were sent.
     */
    @Override
    protected void onDataReceived(byte[] data) {
        // With no sequence active, a stray reply changes nothing and triggers no further read.
        if (step == -1) return;

        // An all-ones reply clears dataValid for good. After that, getView locks every control and
        // selectPosition does nothing, but the current sequence still moves on.
        if (ChipCodeMapper.isAllOnes(data)) {
            dataValid = false;
        } else {
            // 24-bit little-endian value
            int value = ((data[2] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) +
                    (data[0] & 0xFF);

            // For example, bytes 0x10, 0x27, 0x00 give 0x002710 = 10000; a reply needs at least
            // three bytes to reach this point.
            switch (step) {
                case 0:
                    // Only data[0] is logged, but the full 24-bit value is applied as the bitmask.
                    applyState(value);
                    LogUtils.logError(logTag, "PWM状态：" + HexUtil.byteToHex(data[0]));
                    break;

                case 1:
                    ((PwmChannel) getItem(0)).setCount(value);
                    LogUtils.logError(logTag, "PWM0频率：" + value);
                    break;

                case 2:
                    ((PwmChannel) getItem(0)).setPeak(value);
                    LogUtils.logError(logTag, "PWM0占空比：" + value);
                    break;

                case 3:
                    ((PwmChannel) getItem(1)).setCount(value);
                    LogUtils.logError(logTag, "PWM1频率：" + value);
                    break;

                case 4:
                    ((PwmChannel) getItem(1)).setPeak(value);
                    LogUtils.logError(logTag, "PWM1占空比：" + value);
                    break;

                case 5:
                    ((PwmChannel) getItem(2)).setCount(value);
                    LogUtils.logError(logTag, "PWM2频率：" + value);
                    break;

                case 6:
                    ((PwmChannel) getItem(2)).setPeak(value);
                    LogUtils.logError(logTag, "PWM2占空比：" + value);
                    break;

                case 7:
                    ((PwmChannel) getItem(3)).setCount(value);
                    LogUtils.logError(logTag, "PWM3频率：" + value);
                    break;

                case 8:
                    ((PwmChannel) getItem(3)).setPeak(value);
                    LogUtils.logError(logTag, "PWM3占空比：" + value);
                    break;

                case 9:
                    ((PwmChannel) getItem(4)).setCount(value);
                    LogUtils.logError(logTag, "PWM4频率：" + value);
                    break;

                case 10:
                    ((PwmChannel) getItem(4)).setPeak(value);
                    LogUtils.logError(logTag, "PWM4占空比：" + value);
                    break;

                case 11:
                    ((PwmChannel) getItem(5)).setCount(value);
                    LogUtils.logError(logTag, "PWM5频率：" + value);
                    break;

                case 12:
                    ((PwmChannel) getItem(5)).setPeak(value);
                    LogUtils.logError(logTag, "PWM5占空比：" + value);
                    break;
            }
        }
        LogUtils.logError(logTag, "### mFlag=" + step);
        notifyDataSetChanged();
        // After the reply for step n, step becomes n+1 and steps 1 to 8 are requested in turn, so
        // an automatic run reads the mask and then each of the four channels' pairs. Once step
        // reaches 9 no read is sent; one second later step is set to -1 and the inherited
        // finishSequence runs. Steps 9 to 12 are reached only through selectPosition.
        if (autoAdvance) {
            if (++step < 9 && step > -1)
                commandSender.readParam(currentCommand());
            else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        step = -1;
                        finishSequence();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Starts reading at the given step; whether more steps follow depends on autoAdvance in
     * onDataReceived. Nothing is sent once dataValid is false.
     */
    @Override
    protected void selectPosition(int index) {
        if (dataValid) {
            step = index;
            commandSender.readParam(currentCommand());
        }
    }

    public int getCount() {
        return channels.size();
    }

    public Object getItem(int i) {
        return channels.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_item_pwm, null);
            holder = new ViewHolder();
            holder.enableSwitch = (SwitchCompat) view.findViewById(R.id.switch_pwm_enable);
            holder.freqButton = (Button) view.findViewById(R.id.btn_pwm_freq);
            // Buttons start disabled, and each bind enables them only for a ready channel.
            holder.freqButton.setEnabled(false);
            holder.freqInput = (EditText) view.findViewById(R.id.et_pwm_freq);
            holder.dutyButton = (Button) view.findViewById(R.id.btn_pwm_duty);
            holder.dutyButton.setEnabled(false);
            holder.dutyInput = (EditText) view.findViewById(R.id.et_pwm_duty);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final PwmChannel channel = (PwmChannel) channels.get(i);
        // Cleared before setChecked so that rebinding a recycled row does not fire the previous
        // listener and call toggleOutput.
        holder.enableSwitch.setOnCheckedChangeListener(null);

        // While data is valid, the fields follow the ready flag and get fresh listeners tied to
        // this row's position; otherwise every control is disabled and its click listener removed,
        // but the stored values are still shown.
        if (dataValid) {
            holder.enableSwitch.setEnabled(true);
            holder.enableSwitch.setChecked(channel.isReady());
            holder.enableSwitch.setText("PWM" + channel.getId());
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleOutput(channel);
                }
            });
            holder.freqButton.setEnabled(channel.isReady());
            holder.freqButton.setOnClickListener(new FrequencyClickListener(i, holder.freqInput));
            holder.freqInput.setEnabled(channel.isReady());
            holder.freqInput.setText(String.valueOf(channel.getCount()));
            holder.dutyButton.setEnabled(channel.isReady());
            holder.dutyButton.setOnClickListener(new DutyClickListener(i, holder.dutyInput));
            holder.dutyInput.setEnabled(channel.isReady());
            holder.dutyInput.setText(String.valueOf(channel.getPeak()));
        } else {
            holder.enableSwitch.setEnabled(false);
            holder.enableSwitch.setText("PWM" + channel.getId());
            holder.enableSwitch.setOnClickListener(null);
            holder.freqButton.setEnabled(false);
            holder.freqButton.setOnClickListener(null);
            holder.freqInput.setEnabled(false);
            holder.freqInput.setText(String.valueOf(channel.getCount()));
            holder.dutyButton.setEnabled(false);
            holder.dutyButton.setOnClickListener(null);
            holder.dutyInput.setEnabled(false);
            holder.dutyInput.setText(String.valueOf(channel.getPeak()));
        }
        return view;
    }

    private static class ViewHolder {
        SwitchCompat enableSwitch;
        Button freqButton;
        EditText freqInput;
        Button dutyButton;
        EditText dutyInput;
        int[] iconIds = {R.drawable.ic_pause_black_24dp, R.drawable.ic_play_arrow_black_24dp};
    }

    /**
     * Writes a channel's frequency after checking that the input is an integer from 1000 to
     * 2000000 inclusive; empty, non-numeric or out-of-range text shows the errorPwmFreq toast and
     * sends nothing.
     */
    private class FrequencyClickListener implements View.OnClickListener {
        private PwmChannel channel;
        private EditText input;

        FrequencyClickListener(int position, EditText editText) {
            channel = (PwmChannel) channels.get(position);
            input = editText;
        }

        public void onClick(View view) {
            String content = input.getText().toString();
            if (content.length() == 0) {
                ToastUtils.showToastResId(activity, R.string.errorPwmFreq);
                return;
            }
            Integer frequency;
            try {
                frequency = Integer.valueOf(content);
            } catch (NumberFormatException e) {
                ToastUtils.showToastResId(activity, R.string.errorPwmFreq);
                return;
            }
            if (frequency < 1000 || frequency > 2000000) {
                ToastUtils.showToastResId(activity, R.string.errorPwmFreq);
                return;
            }
            // The value is sent as lowercase hex text converted to bytes, for example 50000
            // becomes "c350". The model is updated even when writeParam returns false; only the
            // success toast depends on the result.
            String hex = String.format("%x", frequency);
            if (commandSender.writeParam(channel.getChannel(), HexUtil.hexToBytes(hex)))
                showMessage(R.string.sendSuccessBle);
            channel.setCount(frequency);
            LogUtils.logInfo(logTag, "设置PWM频率：" + hex);
        }
    }

    /**
     * Follows the frequency flow, but accepts a duty from 1 to 99 inclusive and writes it to the
     * channel's duty-ratio parameter; for example 50 goes out as hex "32".
     */
    private class DutyClickListener implements View.OnClickListener {
        private PwmChannel channel;
        private EditText input;

        DutyClickListener(int position, EditText editText) {
            channel = (PwmChannel) channels.get(position);
            input = editText;
        }

        public void onClick(View view) {
            String content = input.getText().toString();
            if (content.length() == 0) {
                ToastUtils.showToastResId(activity, R.string.errorPwmDuty);
                return;
            }
            Integer duty;
            try {
                duty = Integer.valueOf(content);
            } catch (NumberFormatException e) {
                ToastUtils.showToastResId(activity, R.string.errorPwmDuty);
                return;
            }
            if (duty < 1 || duty > 99) {
                ToastUtils.showToastResId(activity, R.string.errorPwmDuty);
                return;
            }
            String hex = String.format("%x", duty);
            if (commandSender.writeParam(channel.getDutyRatio(), HexUtil.hexToBytes(hex)))
                showMessage(R.string.sendSuccessBle);
            // Stored whether or not the write succeeded, so the field keeps the typed value on the
            // next redraw.
            channel.setPeak(duty);
            LogUtils.logInfo(logTag, "设置PWM占空比：" + hex);
        }
    }
}
