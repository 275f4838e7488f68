/*
 * Shows six PWM channel rows plus a frequency divider row and keeps them in step with the device.
 * A read sequence moves readIndex from 0 to 7: first the function state byte, whose low bits mark
 * which channels are enabled, then six channel counts, then the divider byte. onDataReceived
 * decodes each reply and, while autoAdvance is set, requests the next param, ending the sequence
 * one second after the last. In getView, the toggle button flips a bit of pwmState and writes the
 * whole byte, the seek bar writes a channel count when the user lets go, and two spinners rewrite
 * bit fields of freqDiv and write it.
 */
package adc.control;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ble.model.PwmChannel;
import app.ble.util.LogUtils;
import ble2.ConfigParam;
import app.util.HexUtil;
import com.telvitor.base_lib.widgets.JSpinner;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import java.util.ArrayList;
import java.util.List;

final class PwmAdapter2 extends BaseParamAdapter {
    /**
     * Seven PwmChannel objects with ids 0 to 6. Ids 3 and 4 have a range of 255 (one byte) and the
     * others 65535 (two bytes). Index 6 backs the divider row, which shows none of its channel
     * data.
     */
    private List channels;
    /**
     * Bit i set means channel i is enabled; the value is replaced on each state read and flipped
     * by the toggle buttons.
     */
    private int pwmState;
    /**
     * Divider byte: bits 2-3 hold the first spinner's choice and bits 5-7 the second's.
     */
    private int freqDiv;
    private final String tag = "PwmAdapter";
    /**
     * These constants give the read order of a sequence; currentCharacteristic maps each one to
     * its param.
     */
    private final int funcStateIndex = 0;
    private final int pwmChn0Index = 1;
    private final int pwmChn1Index = 2;
    private final int pwmChn2Index = 3;
    private final int pwmChn3Index = 4;
    private final int pwmChn4Index = 5;
    private final int pwmChn5Index = 6;
    private final int freqDivIndex = 7;
    /**
     * Current read step; -1 means the sequence has ended and replies are ignored.
     */
    private int readIndex = 0;

    PwmAdapter2(final ControlActivity ctrlAct) {
        super(ctrlAct, 2);
        channels = new ArrayList();
        for (int i = 0; i < 7; i++) {
            if (i == 3 || i == 4) {
                channels.add(new PwmChannel(i, 0, 255));
            } else {
                channels.add(new PwmChannel(i, 0, 65535));
            }
        }
    }

    private ConfigParam currentCharacteristic() {
        switch (readIndex) {
        case pwmChn0Index:
            return ConfigParam.pwm_chn_0;
        case pwmChn1Index:
            return ConfigParam.pwm_chn_1;
        case pwmChn2Index:
            return ConfigParam.pwm_chn_2;
        case pwmChn3Index:
            return ConfigParam.pwm_chn_3;
        case pwmChn4Index:
            return ConfigParam.pwm_chn_4;
        case pwmChn5Index:
            return ConfigParam.pwm_chn_5;
        case freqDivIndex:
            return ConfigParam.pwm_freq_div;
        case funcStateIndex:
            return ConfigParam.func_state_1;
        }
        return null;
    }

    @Override
    protected void onDataReceived(final byte[] receivedData) {
        // Replies that arrive after the sequence ended are dropped.
        if (readIndex == -1)
            return;
        switch (readIndex) {
        case funcStateIndex:
            setPwmState(receivedData[0] & 0xff);
            LogUtils.logInfo(tag, "读取PWM状态：" + HexUtil.formatByte(receivedData[0]));
            break;
        case pwmChn0Index: {
            final PwmChannel pwmChn = (PwmChannel) getItem(0);
            // Two-byte counts arrive low byte first: {0x34, 0x12} becomes "1234" and then 4660.
            String cnt = String.format("%02X%02X", receivedData[1], receivedData[0]);
            pwmChn.setCount(Integer.valueOf(cnt, 16));
            LogUtils.logInfo(tag, "PWM0：" + String.format("%02X %02X", receivedData[1], receivedData[0]));
            break;
        }
        case pwmChn1Index: {
            final PwmChannel pwmChn = (PwmChannel) getItem(1);
            String cnt = String.format("%02X%02X", receivedData[1], receivedData[0]);
            pwmChn.setCount(Integer.valueOf(cnt, 16));
            LogUtils.logInfo(tag, "PWM1：" + String.format("%02X %02X", receivedData[1], receivedData[0]));
            break;
        }
        case pwmChn2Index: {
            final PwmChannel pwmChn = (PwmChannel) getItem(2);
            String cnt = String.format("%02X%02X", receivedData[1], receivedData[0]);
            pwmChn.setCount(Integer.valueOf(cnt, 16));
            LogUtils.logInfo(tag, "PWM2：" + String.format("%02X %02X", receivedData[1], receivedData[0]));
            break;
        }
        case pwmChn3Index: {
            final PwmChannel pwmChn = (PwmChannel) getItem(3);
            // Channels 3 and 4 use a single byte, 0..255.
            String cnt = String.format("%02X", receivedData[0]);
            pwmChn.setCount(Integer.valueOf(cnt, 16));
            LogUtils.logInfo(tag, "PWM3：" + cnt);
            break;
        }
        case pwmChn4Index: {
            final PwmChannel pwmChn = (PwmChannel) getItem(4);
            String cnt = String.format("%02X", receivedData[0]);
            pwmChn.setCount(Integer.valueOf(cnt, 16));
            LogUtils.logInfo(tag, "PWM4：" + cnt);
            break;
        }
        case pwmChn5Index: {
            final PwmChannel pwmChn = (PwmChannel) getItem(5);
            String cnt = String.format("%02X%02X", receivedData[1], receivedData[0]);
            pwmChn.setCount(Integer.valueOf(cnt, 16));
            LogUtils.logInfo(tag, "PWM5：" + String.format("%02X %02X", receivedData[1], receivedData[0]));
            break;
        }
        case freqDivIndex:
            String cnt = String.format("%02X", receivedData[0]);
            // The divider byte is stored unsigned, 0..255.
            freqDiv = Integer.valueOf(cnt, 16);
            LogUtils.logInfo("PwmAdapter", "周期：" + HexUtil.formatByte(receivedData[0]));
            break;
        }
        notifyDataSetChanged();

        // After the divider reply the step reaches 8, which has no param. A Handler then resets
        // readIndex to -1 and calls finishSequence one second later; for any earlier step, the
        // next param is requested at once.
        if (autoAdvance) {
            readIndex += 1;
            if (readIndex >= 8 || readIndex <= -1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readIndex = -1;
                        finishSequence();
                    }
                }, 1000);
            } else
                commandSender.readParam(currentCharacteristic());
        }
    }

    @Override
    protected void selectPosition(int index) {
        readIndex = index;
        commandSender.readParam(currentCharacteristic());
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
     * Copies bit i of the state to channel i's ready flag for all seven channels, so 0x05 enables
     * channels 0 and 2.
     */
    private void setPwmState(int state) {
        pwmState = state;
        for (int i = 0; i < channels.size(); i++) {
            PwmChannel chn = (PwmChannel) channels.get(i);
            if ((pwmState >> i & 1) == 1) {
                chn.setReady(true);
            } else {
                chn.setReady(false);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PwmViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(2131492980, null);
            holder = new PwmViewHolder();
            holder.pwmRow = (LinearLayout) convertView.findViewById(2131296627);
            holder.freqRow = (LinearLayout) convertView.findViewById(2131296628);
            holder.toggleButton = (Button) convertView.findViewById(2131296384);
            holder.seekBar = ((SeekBar) convertView.findViewById(2131296871));
            // The seek bar starts disabled; binding enables it only for ready channels.
            holder.seekBar.setEnabled(false);
            holder.valueText = ((TextView) convertView.findViewById(2131297091));
            holder.spinnerA = ((JSpinner) convertView.findViewById(2131296924));
            holder.spinnerB = ((JSpinner) convertView.findViewById(2131296925));
            convertView.setTag(holder);
        } else {
            holder = (PwmViewHolder) convertView.getTag();
        }
        final PwmChannel channel = (PwmChannel) channels.get(position);

        // Each row shows either the PWM controls or the divider spinners.
        if (position < 6) {
            // Positions 0 to 5 are channels; position 6 is the divider row.
            holder.pwmRow.setVisibility(View.VISIBLE);
            holder.freqRow.setVisibility(View.GONE);
            holder.toggleButton.setText("PWM" + channel.getId());
            // Ready channels use the second background and all others the first.
            int buttonBackgroundId = channel.isReady() ? 1 : 0;
            holder.toggleButton.setBackgroundResource(holder.backgroundIds[buttonBackgroundId]);
            holder.seekBar.setEnabled(channel.isReady());
            holder.seekBar.setMax(channel.getTotal());
            holder.seekBar.setProgress(channel.getCount());
            holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // XOR flips only this channel's bit, e.g. state 0x01 on channel 2 gives 0x05,
                    // and the whole byte is written. The local ready flag is flipped to match
                    // without waiting for a read.
                    pwmState ^= 1 << channel.getId();
                    LogUtils.logInfo("PwmAdapter", "设置PWM状态：" + HexUtil.formatByte((byte) pwmState));
                    commandSender.writeParam(ConfigParam.func_state_1, new byte[] { (byte) pwmState });
                    channel.setReady(!channel.isReady());
                    notifyDataSetChanged();
                }
            });
            holder.valueText.setText(String.valueOf(channel.getPercent()));
            final PwmViewHolder viewHolder = holder;
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser) {
                        // Rounded percent of the range: 32768 out of 65535 gives 50.
                        int percent = (int)Math.rint((double)progress / channel.getTotal() * 100.0);
                        viewHolder.valueText.setText(String.valueOf(percent));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                    final int progress = seekBar.getProgress();
                    int percent = (int)Math.rint((double)progress / channel.getTotal() * 100.0);
                    viewHolder.valueText.setText(String.valueOf(percent));
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    // Only the final position is written. One-byte channels use two hex digits and
                    // others four, so 4660 becomes "1234"; the bytes go to the channel's own
                    // param, and then the count is stored locally.
                    final int progress = seekBar.getProgress();
                    String cnt;
                    if (channel.getId() == 3 || channel.getId() == 4) {
                        cnt = String.format("%02x", progress);
                    } else {
                        cnt = String.format("%04x", progress);
                    }
                    commandSender.writeParam(channel.getChannel(),
                            HexUtil.parseHex(cnt));
                    channel.setCount(progress);
                    int percent = (int)Math.rint((double)progress / channel.getTotal() * 100.0);
                    viewHolder.valueText.setText(String.valueOf(percent));
                    LogUtils.logInfo("PwmAdapter", cnt);
                }
            });
        } else {
            holder.pwmRow.setVisibility(View.GONE);
            holder.freqRow.setVisibility(View.VISIBLE);
            // Both spinner adapters are rebuilt each time the divider row is bound.
            String[] f1strs = activity.getResources().getStringArray(2130903066);
            ArrayAdapter<String> f1adapter = new ArrayAdapter(activity, 2131492983, f1strs);
            holder.spinnerA.setAdapter(f1adapter);
            // t1ctl 占 freqDiv 的 bit2~3
            holder.spinnerA.setSelection(freqDiv >> 2 & 0x3);
            // Each choice writes its index into bits 2-3 and keeps the other bits, e.g. choice 2
            // on 0x00 gives 0x08; the new byte is written at once.
            holder.spinnerA.setOnItemSelectedListener(new JSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(JSpinner spinner, int t1ctl) {
                    switch (t1ctl) {
                    case 0:
                        freqDiv &= 0xf3;
                        break;
                    case 1:
                        freqDiv &= 0xf7;
                        freqDiv |= 0x4;
                        break;
                    case 2:
                        freqDiv |= 0x8;
                        freqDiv &= 0xfb;
                        break;
                    case 3:
                        freqDiv |= 0xc;
                        break;
                    }
                    commandSender.writeParam(ConfigParam.pwm_freq_div, new byte[] { (byte) freqDiv });
                    LogUtils.logWarn("PwmAdapter", "t1ctl: " + t1ctl + ", " +
                            "mFreq: " + HexUtil.formatByte((byte) freqDiv));
                }
            });
            String[] f3strs = activity.getResources().getStringArray(2130903067);
            ArrayAdapter<String> f3adapter = new ArrayAdapter(activity, 2131492983, f3strs);
            holder.spinnerB.setAdapter(f3adapter);
            // t3ctl 占 freqDiv 的 bit5~7
            holder.spinnerB.setSelection(freqDiv >> 5 & 0x7);
            // Each choice n sets bits 5-7 to n and keeps bits 0-4. For example, choice 5 on 0x00
            // goes through |0x80, &0xbf and |0x20 to give 0xA0.
            holder.spinnerB.setOnItemSelectedListener(new JSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(JSpinner spinner, int t3ctl) {
                    switch (t3ctl) {
                    case 0:
                        freqDiv &= 0x1f;
                        break;
                    case 1:
                        freqDiv &= 0x3f;
                        freqDiv |= 0x20;
                        break;
                    case 2:
                        freqDiv &= 0x7f;
                        freqDiv |= 0x40;
                        freqDiv &= 0xdf;
                        break;
                    case 3:
                        freqDiv &=0x7f;
                        freqDiv |= 0x60;
                        break;
                    case 4:
                        freqDiv |= 0x80;
                        freqDiv &= 0x9f;
                        break;
                    case 5:
                        freqDiv |= 0x80;
                        freqDiv &=0xbf;
                        freqDiv |= 0x20;
                        break;
                    case 6:
                        freqDiv |= 0xc0;
                        freqDiv &= 0xdf;
                        break;
                    case 7:
                        freqDiv |= 0xe0;
                        break;
                    }
                    commandSender.writeParam(ConfigParam.pwm_freq_div, new byte[]{(byte) freqDiv});
                    LogUtils.logWarn("PwmAdapter", "t3ctl: " + t3ctl + ", " +
                            "mFreq: " + HexUtil.formatByte((byte) freqDiv));
                }
            });
        }
        return convertView;
    }

    /**
     * In backgroundIds, index 0 is for channels that are not ready and index 1 for ready ones.
     */
    private static class PwmViewHolder {
        SeekBar seekBar;
        JSpinner spinnerA, spinnerB;
        LinearLayout pwmRow, freqRow;
        TextView valueText;
        Button toggleButton;
        int[] backgroundIds = { 2131230897, 2131230851 };
    }
}
