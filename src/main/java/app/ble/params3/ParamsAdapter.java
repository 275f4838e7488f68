/*
 * Shows the module's configurable parameters as list rows and moves values between those rows and
 * the device. A row's select button asks commandSender to read its parameter. The reply arrives in
 * onDataReceived, which decodes it into the shared DeviceParams for the row held in
 * currentPosition and redraws the list. When autoAdvance is on, each reply triggers the next row's
 * read until finishSequence. getView binds each row to a spinner or a text field, and the save
 * button runs validateAndWrite, which checks the input and sends the encoded bytes through
 * commandSender.
 */
package app.ble.params3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import app.util.HexUtil;
import app.update.HexInputWatcher;
import app.util.DisplayUtils;
import app.util.ToastUtils;
import adc.control.BaseParamAdapter;
import adc.control.TxPowerAdapter;
import ble.DeviceModel;
import ble2.ConfigParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParamsAdapter extends BaseParamAdapter {

    /**
     * A row's position indexes both this array and labels, and getView and validateAndWrite treat
     * positions 0 and 1 as the spinner rows, so any reordering must keep all three in step.
     */
    private final ConfigParam[] paramTypes = {
            ConfigParam.cc2640_r2_baud_rate, // 波特率
            ConfigParam.tx_power, // 发射功率
            ConfigParam.ble_name, // 模组名称
            ConfigParam.adv_interval, // 广播间隔
            ConfigParam.conn_interval, // 连接间隔
            ConfigParam.slave_latency, // 从机延迟
            ConfigParam.conn_timeout, // 连接超时
            ConfigParam.para_update_timeout, // 更新延时
            ConfigParam.adv_mfr_spc // 广播数据
    };
    /**
     * Positions listed here are drawn with their title, value and save controls disabled; the list
     * starts empty.
     */
    private final List disabledPositions = new ArrayList<>();
    private final DeviceParams params;
    private final String[] labels;
    /**
     * Row whose reply is expected next; -1 means incoming data is ignored.
     */
    private int currentPosition = -1;

    @Override
    protected void onDataReceived(byte[] format) {
        // Data that arrives with no row pending is dropped rather than decoded against a stale
        // row.
        if (currentPosition == -1) {
            return;
        }
        Log.i("CC2651R3ParamsAdapter", "handleData() - " + currentPosition + " -> " + paramTypes[currentPosition]);
        params.parseParam(paramTypes[currentPosition], format, labels[currentPosition]);
        notifyDataSetChanged();
        // In single-read mode the row is cleared after its reply, so later data is not attributed
        // to it.
        if (!autoAdvance) {
            currentPosition = -1;
            return;
        }
        int i = currentPosition;
        // Walks the rows in order, reading the next one each time; after the last row the pending
        // marker is cleared before finishSequence runs. With 9 rows, the reply for position 8 ends
        // the sequence.
        if (i < paramTypes.length - 1) {
            currentPosition = i + 1;
            selectPosition(currentPosition);
        } else {
            currentPosition = -1;
            finishSequence();
        }
    }

    @Override
    protected void selectPosition(int i) {
        // Set before the read so the reply in onDataReceived lands on this row.
        currentPosition = i;
        commandSender.readParam(paramTypes[i]);
    }

    public ParamsAdapter(ControlActivity controlActivity) {
        super(controlActivity, 0);
        params = new DeviceParams(controlActivity);
        labels = new String[paramTypes.length];
        String[] stringArray = controlActivity.getResources().getStringArray(2130903063);
        // 跳过本模组不支持的参数
        for (int i = 0, j = 0; i < stringArray.length; i++) {
            // Dropping entries 2, 3 and 5 lines the rest up with paramTypes: entries 0, 1, 4, 6, 7
            // and so on become rows 0, 1, 2, 3, 4. The array may hold at most 12 entries, or
            // labels overflows.
            if (i != 2 && i != 3 && i != 5) {
                labels[j++] = stringArray[i];
            }
        }
    }

    @Override
    public int getCount() {
        return paramTypes.length;
    }

    @Override
    public Object getItem(int i) {
        return paramTypes[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // New rows get a ViewHolder stored as the tag and recycled rows reuse it, so every control
        // set below must be reset for each position.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(2131492975, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // 输入框输入长度
        int maxItemCount = 20;
        viewHolder.titleView.setText(labels[position]);
        ConfigParam configParam = paramTypes[position];
        BaseAdapter arrayAdapter = null;
        String editText = "";
        int itemId = 0;
        int editVisiblity = View.GONE;
        int spinnerVisiblity = View.GONE;
        String hintText = "";
        int inputType = InputType.TYPE_CLASS_TEXT;
        // A recycled row may still carry the hex watcher from the advertising-data row. It is
        // removed first so it does not act on another parameter's text, and it is re-added only
        // for adv_mfr_spc.
        if (viewHolder.hexWatcher != null) {
            viewHolder.valueEdit.removeTextChangedListener(viewHolder.hexWatcher);
            viewHolder.hexWatcher = null;
        }
        switch (configParam) {
            // 波特率
            case cc2640_r2_baud_rate: {
                // The spinner lists the same resource array as baudRates, so params.baudIndex
                // selects the matching rate.
                arrayAdapter = new ArrayAdapter<String>(context, 2131492983, context.getResources().getStringArray(2130903053));
                itemId = params.baudIndex;
                spinnerVisiblity = View.VISIBLE;
                break;
            }

            // 发射功率
            case tx_power: {
                // The selection uses the raw TX power byte as the item index.
                arrayAdapter = new TxPowerAdapter(context, DeviceModel.CC2651_R3);
                itemId = params.txPower;
                spinnerVisiblity = View.VISIBLE;
                break;
            }

            // 接收增益
            case rx_gain: {
                arrayAdapter = new ArrayAdapter<String>(context, 2131492983, context.getResources().getStringArray(2130903069));
                itemId = params.rxGain;
                spinnerVisiblity = View.VISIBLE;
                break;
            }

            // 高速
            case trans_speed: {
                arrayAdapter = new ArrayAdapter<String>(context, 2131492983, context.getResources().getStringArray(2130903062));
                itemId = params.transSpeed;
                spinnerVisiblity = View.VISIBLE;
                break;
            }

            case ble_name: {
                editVisiblity = View.VISIBLE;
                // The length filter cuts the name to 18 characters.
                maxItemCount = 18;
                editText = params.bleName;
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
            }

            // 模组密码
            case password: {
                editText = params.passwordText;
                editVisiblity = View.VISIBLE;
                maxItemCount = 6;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            // 广播间隔
            case adv_interval: {
                hintText = context.getString(2131820761);
                editText = String.valueOf(params.advInterval);
                editVisiblity = View.VISIBLE;
                // The length limits match the ranges checked on save. Five digits cover up to
                // 24000 for the advertising interval, and four cover up to 3200 and 1000 for the
                // connection interval and timeout. Two digits cover up to 20 for the update delay,
                // and one covers slave latency 0–4.
                maxItemCount = 5;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            // 连接间隔
            case conn_interval: {
                hintText = context.getString(2131820763);
                editText = String.valueOf(params.connInterval);
                editVisiblity = View.VISIBLE;
                maxItemCount = 4;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            // 从机延迟
            case slave_latency: {
                hintText = context.getString(2131820767);
                editText = String.valueOf(params.slaveLatency);
                editVisiblity = View.VISIBLE;
                maxItemCount = 1;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            // 连接超时
            case conn_timeout: {
                hintText = context.getString(2131820764);
                editText = String.valueOf(params.connTimeout);
                editVisiblity = View.VISIBLE;
                maxItemCount = 4;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            // 更新延时
            case para_update_timeout: {
                hintText = context.getString(2131820768);
                editText = String.valueOf(params.paraUpdateTimeout);
                editVisiblity = View.VISIBLE;
                maxItemCount = 2;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            // 广播数据
            case adv_mfr_spc: {
                // Allows 44 characters of hex input; on save, the parsed bytes are cut to the
                // first 20.
                maxItemCount = 44;
                hintText = context.getString(2131820711);
                editText = params.advertisingData;
                editVisiblity = View.VISIBLE;
                // 多行输入
                inputType = InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                // A fresh watcher is attached to this row's field and kept in the holder, so the
                // next bind can remove it.
                viewHolder.hexWatcher = new HexInputWatcher(null, null, 0, 44, null);
                viewHolder.valueEdit.addTextChangedListener(viewHolder.hexWatcher);
                break;
            }

            // Types without a case show both controls, left empty.
            default: {
                editVisiblity = View.VISIBLE;
                spinnerVisiblity = View.VISIBLE;
                break;
            }
        }

        viewHolder.valueEdit.setVisibility(editVisiblity);
        viewHolder.valueSpinner.setVisibility(spinnerVisiblity);
        // Positions 0 and 1 (baud rate and TX power) use the spinner, and every other position
        // uses the text field. The selection is applied only when itemId falls within the adapter,
        // so an unread or out-of-range value leaves the spinner at its default.
        if (position < 2) {
            viewHolder.valueSpinner.setAdapter(arrayAdapter);
            if (arrayAdapter == null || itemId < 0 || itemId >= arrayAdapter.getCount()) {
                // nothing
            } else {
                viewHolder.valueSpinner.setSelection(itemId);
            }
        } else {
            // Filters, input type, text and hint are all reset on each bind because the row may
            // have shown another parameter.
            InputFilter[] filters = {new InputFilter.LengthFilter(maxItemCount)};
            viewHolder.valueEdit.setFilters(filters);
            viewHolder.valueEdit.setInputType(inputType);
            viewHolder.valueEdit.setText(editText);
            viewHolder.valueEdit.setHint(hintText);
        }
        // Listeners are replaced on every bind so they capture the current position and holder.
        viewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual reads are refused while an automatic sequence runs or the sender is busy,
                // so currentPosition is not overwritten mid-reply.
                if (!autoAdvance && !commandSender.isBusy()) {
                    selectPosition(position);
                }
            }
        });
        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!commandSender.isBusy()) {
                    validateAndWrite(viewHolder, position);
                }
            }
        });
        viewHolder.setRowEnabled(!disabledPositions.contains(position));
        return view;
    }

    /**
     * Builds the bytes for one row from its control and writes them; any validation failure shows
     * a toast and returns before anything is sent.
     */
    private void validateAndWrite(ViewHolder viewHolder, int position) {
        String trim = "";
        // Only text-field rows, from position 2 onward, need non-empty input; the spinner rows
        // read their selection instead.
        if (position > 1) {
            trim = viewHolder.valueEdit.getText().toString().trim();
            if (trim.equals("")) {
                ToastUtils.showToastResId(context, 2131820776);
                return;
            }
        }
        byte[] bArr = null;
        ConfigParam configParam = paramTypes[position];
        switch (configParam) {
            case cc2640_r2_baud_rate: {
                int selectedItemPosition = viewHolder.valueSpinner.getSelectedItemPosition();
                bArr = params.buildBaudRateBytes(selectedItemPosition);
                break;
            }
            case tx_power: {
                // The spinner index itself is the value sent, as one byte.
                bArr = new byte[]{(byte) viewHolder.valueSpinner.getSelectedItemPosition()};
                break;
            }
            case rx_gain: {
                bArr = new byte[]{(byte) viewHolder.valueSpinner.getSelectedItemPosition()};
                break;
            }
            case trans_speed: {
                bArr = new byte[]{(byte) viewHolder.valueSpinner.getSelectedItemPosition()};
                break;
            }
            case ble_name: {
                // Encoded with the platform default charset.
                bArr = trim.getBytes();
                break;
            }
            case password: {
                // Requires six digits, since the filter caps input at six, and then formats the
                // number as eight hex digits: 123456 becomes 0001e240 before hexToBytes.
                if (trim.length() < 6) {
                    ToastUtils.showToastResId(context, 2131820773);
                    return;
                }
                int intValue = Integer.valueOf(trim);
                bArr = HexUtil.hexToBytes(String.format("%08x", intValue));
                break;
            }
            case adv_interval: {
                int intValue = Integer.valueOf(trim);
                // The accepted range is 32–24000, and the value is formatted as four hex digits,
                // so 160 becomes 00a0.
                if (intValue < 32 || intValue > 24000) {
                    ToastUtils.showToastResId(context, 2131820769);
                    return;
                } else {
                    bArr = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(trim)));
                    break;
                }
            }
            case conn_interval: {
                int intValue = Integer.valueOf(trim);
                if (intValue < 16 || intValue > 3200) {
                    ToastUtils.showToastResId(context, 2131820771);
                    return;
                } else {
                    bArr = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(trim)));
                    break;
                }
            }
            case slave_latency: {
                int intValue = Integer.valueOf(trim);
                // Only 0–4 is accepted, still formatted as four hex digits, so 3 becomes 0003.
                if (intValue > 4 || intValue < 0) {
                    ToastUtils.showToastResId(context, 2131820774);
                    return;
                } else {
                    bArr = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(trim)));
                    break;
                }
            }
            case conn_timeout: {
                int intValue = Integer.valueOf(trim);
                // The accepted range is 10–1000, so 400 becomes 0190.
                if (intValue > 1000 || intValue < 10) {
                    ToastUtils.showToastResId(context, 2131820772);
                    return;
                } else {
                    bArr = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(trim)));
                    break;
                }
            }
            case para_update_timeout: {
                int intValue = Integer.valueOf(trim);
                // The range 0–20 fits in one byte, so the value is sent without hex formatting.
                if (intValue > 20 || intValue < 0) {
                    ToastUtils.showToastResId(context, 2131820775);
                    return;
                } else {
                    bArr = new byte[]{(byte) intValue};
                    break;
                }
            }
            case adv_mfr_spc: {
                bArr = HexUtil.parseHexInput(trim);
                // Input longer than 20 bytes is truncated rather than rejected.
                if (bArr.length > 20) {
                    bArr = Arrays.copyOfRange(bArr, 0, 20);
                    break;
                }
                break;
            }
        }

        // Only a write that commandSender accepts marks this row pending, so the next data
        // received is decoded into it, and shows the confirmation toast; the field loses focus
        // either way.
        if (commandSender.writeParam(configParam, bArr)) {
            currentPosition = position;
            ToastUtils.showToastResId(context, 2131820779);
        }
        viewHolder.valueEdit.clearFocus();
    }

    /**
     * Caches one row's views and the hex watcher currently attached to its text field.
     */
    private static class ViewHolder {
        TextView titleView;
        EditText valueEdit;
        Spinner valueSpinner;
        LinearLayout rowLayout;
        TextView selectButton;
        TextView saveButton;
        Drawable checkIcon;
        Drawable uncheckIcon;
        HexInputWatcher hexWatcher;

        ViewHolder(View convertView) {
            Context context = convertView.getContext();
            // Both check icons are sized to 32 dp squares, converted to pixels for this display.
            int dip = DisplayUtils.dipToPx(context, 32.0F);

            // 选择图标
            checkIcon = convertView.getResources().getDrawable(R.drawable.ic_param_checked);
            uncheckIcon = convertView.getResources().getDrawable(R.drawable.ic_param_unchecked);
            checkIcon.setBounds(0, 0, dip, dip);
            uncheckIcon.setBounds(0, 0, dip, dip);

            titleView = (TextView) convertView.findViewById(R.id.titleView);
            valueEdit = (EditText) convertView.findViewById(R.id.parameter_editText);
            valueSpinner = (Spinner) convertView.findViewById(R.id.contentSpinner);
            rowLayout = (LinearLayout) convertView.findViewById(R.id.param_level3_layout);
            selectButton = (TextView) convertView.findViewById(R.id.tv_toggleFunctionImageView);
            saveButton = (TextView) convertView.findViewById(R.id.parameter_saveButton);
        }

        /**
         * Toggles the title, value controls and save button together and greys the title when
         * disabled; the select button is left as it is.
         */
        void setRowEnabled(boolean enabled) {
            titleView.setEnabled(enabled);
            valueSpinner.setEnabled(enabled);
            valueEdit.setEnabled(enabled);
            saveButton.setEnabled(enabled);
            if (enabled) {
                titleView.setTextColor(Color.parseColor("#ff000000"));
            } else {
                titleView.setTextColor(Color.parseColor("#ffaaaaaa"));
            }
        }
    }
}
