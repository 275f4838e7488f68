/*
 * Shows the module's PWM channels, one row per channel, and turns row controls into PWM write
 * commands. The channel count is fixed at construction: eight when the saved model number string
 * parses to major revision 6, otherwise one. A read of the single PWM param returns one channel's
 * settings, and byte 1 of the reply says which channel. With autoAdvance set, each reply triggers
 * the next read until every channel is filled, and then finishSequence is called. Every write goes
 * through sendCommand with a command byte: 0 for the on button, 1 off, 2 start, 3 pause, 4 duty
 * and 5 period.
 */
package app.cc2640.ui;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitor.base_lib.widgets.JSeekBar;
import com.telvitor.base_lib.widgets.JSpinner;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import adc.control.BaseParamAdapter;
import app.firmware2.FwRevisionInfo;
import app.util.HexUtil;
import app.ble.util.PrefsUtils;
import app.ble.util.LogUtils;
import app.update.DataUtils;
import ble2.ConfigParam;

public class PwmAdapter extends BaseParamAdapter {
    private final String tag = "CC2640R2PWMAdapter";
    /**
     * One ConfigParam serves every channel; the channel is carried in the payload, not in the
     * param.
     */
    private final ConfigParam cmdType = ConfigParam.cc2640_r2_pwm;
    private final PwmConfig[] channels;
    /**
     * Drives only the auto-advance sequence: it holds the position last passed to selectPosition,
     * plus one per reply received.
     */
    private int selectedPosition = -1;

    public PwmAdapter(ControlActivity activity) {
        super(activity, 2);
        // 固件主版本为6时支持8路PWM，否则1路
        channels = new PwmConfig[FwRevisionInfo.parseRevisionMajor(PrefsUtils.getPrefString(this.activity,"model_number_string","")) == 6 ? 8 : 1];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new PwmConfig(i);
        }
    }

    /**
     * The payload comes from config.toBytes and the row's current fields, so callers update those
     * fields before calling this.
     */
    private void sendCommand(PwmConfig config, byte cmd) {
        commandSender.writeParam(cmdType, config.toBytes(cmd));
    }

    @Override
    protected void onDataReceived(byte[] bytes) {
        // The reply names its own channel, so it is applied to that row even when this differs
        // from selectedPosition.
        int channel = bytes[1];
        LogUtils.logError(tag, "PWM"+channel+": " + HexUtil.toHexString(bytes));
        PwmConfig config = getItem(channel);
        config.fromBytes(bytes);
        notifyDataSetChanged();

        // The sequence ends once selectedPosition passes the last channel. With one channel, a
        // single reply ends it.
        if (autoAdvance) {
            selectedPosition++;
            if (selectedPosition < getCount()) {
                selectPosition(selectedPosition);
            } else
                finishSequence();
        }
    }

    @Override
    protected void selectPosition(int position) {
        // Positions past the channel count are ignored, and selectedPosition keeps its value.
        if (position < getCount()) {
            selectedPosition = position;
            commandSender.readParam(cmdType);
        }
    }

    @Override
    public int getCount() {
        return channels.length;
    }

    @Override
    public PwmConfig getItem(int position) {
        return channels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PwmViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_pwm_list_cc2640, null);
            holder = new PwmViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PwmViewHolder) convertView.getTag();
        }

        // Views are recycled, so every listener below is reattached on each bind and captures this
        // row's config.
        final PwmConfig config = getItem(position);
        holder.title.setText("PWM"+config.channel);
        // While pending is true, start and pause are usable, and the period unit, duty unit and
        // idle-level spinners are locked.
        holder.setEnabledState(config.pending);

        // 打开PWM
        holder.onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logInfo(tag,"打开PWM"+config.channel);
                // pending is set before the rebind so the row's enabled state changes at once,
                // without waiting for a reply.
                config.pending = true;
                notifyDataSetChanged();
                sendCommand(config, (byte) 0);
            }
        });

        // 关闭PWM
        holder.offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logInfo(tag,"关闭PWM"+config.channel);
                config.pending = false;
                notifyDataSetChanged();
                sendCommand(config, (byte) 1);
            }
        });

        // 启动PWM
        holder.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logInfo(tag,"启动PWM"+config.channel);
                sendCommand(config, (byte) 2);
            }
        });

        // 暂停PWM
        holder.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logInfo(tag,"暂停PWM"+config.channel);
                sendCommand(config, (byte) 3);
            }
        });

        // 设置空闲电平
        String[] inactiveLevels = activity.getResources().getStringArray(R.array.cc2640_level);
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_cc2640, inactiveLevels);
        holder.idleSpinner.setAdapter(levelAdapter);
        // The spinner position is used as the level code in both directions, so the array order
        // must match the codes.
        holder.idleSpinner.setSelection(config.idleLevel);
        holder.idleSpinner.setOnItemSelectedListener(new JSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(JSpinner spinner, int position) {
                LogUtils.logInfo(tag,"PWM"+config.channel+"空闲电平: "+position);
                // Only the local config changes here; this listener sends nothing itself.
                config.idleLevel = (byte) position;
            }
        });

        //设置周期
        holder.periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = holder.periodInput.getText().toString();
                // Empty input is ignored, as is text that is not a valid int.
                if (text.length() == 0)
                    return;
                try {
                    // Parsed as a whole number in the period unit currently selected for this row.
                    config.period = Integer.valueOf(text);
                } catch (NumberFormatException e) {
                    return;
                }
                LogUtils.logInfo(tag,"设置PWM"+config.channel+"周期"+config.period);
                notifyDataSetChanged();
                sendCommand(config, (byte) 5);
            }
        });
        holder.periodInput.setText(String.valueOf(config.period));

        // 设置周期单位
        String[] units = {"μs", "Hz", "1/48μs"};
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_cc2640, units);
        holder.periodUnitSpinner.setAdapter(unitAdapter);
        holder.periodUnitSpinner.setSelection(config.getPeriodUnit());
        holder.periodUnitSpinner.setOnItemSelectedListener(new JSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(JSpinner spinner, int position) {
                LogUtils.logInfo(tag,"PWM"+config.channel+"周期单位: "+position);
                config.setPeriodUnit(position);
                // The rebind rebuilds the input text, hint and seek range from the config under
                // the new unit.
                notifyDataSetChanged();
            }
        });

        // Element 0 is the lowest period and element 1 the highest; both feed the hint and the
        // seek range.
        final int [] clockParams = config.getClockParams();

        holder.periodInput.setHint(clockParams[0] + "~" + clockParams[1]);
        // Progress counts from the minimum. With limits 10~1000 and a period of 250, max is 990
        // and progress is 240. A period below the minimum shows as 0.
        holder.periodSeek.setMax(clockParams[1] - clockParams[0]);
        int index = config.period - clockParams[0];
        if (index < 0)
            index = 0;
        holder.periodSeek.setProgress(index);
        holder.periodSeek.setOnSeekListener(new JSeekBar.OnSeekListener() {
            @Override
            public void onStartTrackingTouch(JSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(JSeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the text follows; the period is stored and sent once, on
                // release.
                if (fromUser)
                    holder.periodInput.setText(String.valueOf(clockParams[0] + progress));
            }

            @Override
            public void onStopTrackingTouch(JSeekBar seekBar) {
                int value = clockParams[0] + seekBar.getProgress();
                holder.periodInput.setText(String.valueOf(value));

                config.period = value;
                sendCommand(config, (byte) 5);
            }
        });

        // PWM占空比
        holder.dutyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = holder.dutyInput.getText().toString();
                if (text.length() == 0)
                    return;
                try {
                    // With unit 1 (%), the text is a percentage, so 25.5 becomes a ratio of 0.255
                    // through updateDutyRatio. In the other units the integer is stored directly
                    // as dutyRatio.
                    if (config.getDutyUnit() == 1) {
                        float percentage = Float.valueOf(text);
                        config.updateDutyRatio(percentage / 100.0f);
                    } else {
                        config.dutyRatio = Integer.valueOf(text);
                    }
                } catch (NumberFormatException e) {
                    return;
                }
                notifyDataSetChanged();
                LogUtils.logInfo(tag,"设置PWM"+config.channel+"占空比"+config.dutyRatio);
                sendCommand(config, (byte) 4);
            }
        });
        // In percent mode the input accepts decimals and shows the ratio times 100 to two places;
        // otherwise it takes whole numbers and shows dutyRatio.
        if (config.getDutyUnit() == 1) {
            holder.dutyInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            holder.dutyInput.setText(DataUtils.formatNumber(config.getRatio() * 100.0f, 2));
        } else {
            holder.dutyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            holder.dutyInput.setText(String.valueOf(config.dutyRatio));
        }

        // 设置占空比单位
        String[] dutyUnits = {"μs", "%", "1/48μs"};
        ArrayAdapter<String> dutyUnitAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_cc2640, dutyUnits);
        holder.dutyUnitSpinner.setAdapter(dutyUnitAdapter);
        holder.dutyUnitSpinner.setSelection(config.getDutyUnit());
        holder.dutyUnitSpinner.setOnItemSelectedListener(new JSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(JSpinner spinner, int position) {
                LogUtils.logInfo(tag,"PWM"+config.channel+"占空比单位: "+position);
                if (position == 1)
                    holder.dutyInput.setCursorVisible(false);
                config.setDutyRatioUnit(position);
                notifyDataSetChanged();
            }
        });

        // These limits are used only for the hint; the duty seek bar does not use them.
        long [] timerParams = config.getTimerParams();
        holder.dutyInput.setHint(timerParams[0] + "~" + timerParams[1]);
        // The duty bar works in ratio steps of 1/10000, so a ratio of 0.25 shows as progress 2500,
        // which is 25.00%.
        holder.dutySeek.setMax(10000);
        holder.dutySeek.setProgress((int) (config.getRatio() * 10000));
        holder.dutySeek.setOnSeekListener(new JSeekBar.OnSeekListener() {
            @Override
            public void onStartTrackingTouch(JSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(JSeekBar seekBar, int progress, boolean fromUser) {
                // Each move updates the config's ratio and the text, but nothing is sent until the
                // bar is released.
                if (fromUser) {
                    float ratio = progress / (float) seekBar.getMax();
                    config.updateDutyRatio(ratio);
                    if (config.getDutyUnit() == 1) {
                        holder.dutyInput.setText(DataUtils.formatNumber(ratio * 100.0f, 2));
                    } else {
                        holder.dutyInput.setText(String.valueOf(config.dutyRatio));
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(JSeekBar seekBar) {
                // The ratio is recomputed from the final progress so the sent value matches where
                // the bar stopped.
                float ratio = seekBar.getProgress() / (float) seekBar.getMax();
                config.updateDutyRatio(ratio);

                notifyDataSetChanged();
                sendCommand(config, (byte) 4);
            }
        });

        return convertView;
    }

    /**
     * Holds the views of one row layout so that a recycled row skips the lookups.
     */
    private static class PwmViewHolder {
        TextView title;
        TextView onButton;
        TextView offButton;
        TextView startButton;
        TextView pauseButton;
        TextView periodButton;
        TextView dutyButton;
        EditText periodInput;
        EditText dutyInput;
        JSeekBar periodSeek;
        JSeekBar dutySeek;
        JSpinner periodUnitSpinner;
        JSpinner dutyUnitSpinner;
        JSpinner idleSpinner;

        PwmViewHolder(View rootView) {
            title = (TextView) rootView.findViewById(R.id.title);
            onButton = (TextView) rootView.findViewById(R.id.btn_on);
            offButton = (TextView) rootView.findViewById(R.id.btn_off);

            startButton = (TextView) rootView.findViewById(R.id.btn_start);
            pauseButton = (TextView) rootView.findViewById(R.id.btn_pause);

            periodButton = (TextView) rootView.findViewById(R.id.btn_set_period);
            dutyButton = (TextView) rootView.findViewById(R.id.btn_set_duty);

            periodInput = (EditText) rootView.findViewById(R.id.et_period);
            dutyInput = (EditText) rootView.findViewById(R.id.et_duty);

            periodSeek = (JSeekBar) rootView.findViewById(R.id.sb_period);
            dutySeek = (JSeekBar) rootView.findViewById(R.id.sb_duty);

            periodUnitSpinner = (JSpinner) rootView.findViewById(R.id.unit_period);
            dutyUnitSpinner = (JSpinner) rootView.findViewById(R.id.unit_duty);

            dutyUnitSpinner = (JSpinner) rootView.findViewById(R.id.unit_duty);
            idleSpinner = (JSpinner) rootView.findViewById(R.id.spinner_level);
        }

        /**
         * enabled is the row's pending flag. Start and pause follow it, while the three spinners
         * take the opposite state.
         */
        void setEnabledState(boolean enabled) {
            startButton.setEnabled(enabled);
            pauseButton.setEnabled(enabled);
            periodUnitSpinner.setEnabled(!enabled);
            dutyUnitSpinner.setEnabled(!enabled);
            idleSpinner.setEnabled(!enabled);
        }
    }
}
