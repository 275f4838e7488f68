/*
 * Shows the configurable Bluetooth module parameters as list rows, each with a spinner or a text
 * field plus select and send buttons. Select issues a read through commandSender. Send validates
 * the field, encodes it into bytes and writes it. Either action records the row in selectedIndex
 * so onDataReceived can hand the reply to DeviceParams, which keeps the current values that
 * getView shows on the next refresh. In auto-advance mode each reply triggers a read of the next
 * row until the last one calls finishSequence. A row's position indexes paramTypes, labels and
 * selectedIndex alike, so the three must stay aligned.
 */
package app.ble.params;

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

import adc.control.BaseParamAdapter;
import adc.control.TxPowerAdapter;
import app.update.HexInputWatcher;
import app.util.DisplayUtils;
import app.util.ToastUtils;
import ble.DeviceModel;
import ble2.ConfigParam;
import app.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParamsAdapter extends BaseParamAdapter {
    /**
     * Fixed row order: a list position is the index into this array, and writeParam and getView
     * rely on baud rate and TX power sitting at 0 and 1 as the only spinner rows.
     */
    private final ConfigParam[] paramTypes = {
        ConfigParam.cc2640_r2_baud_rate,
        ConfigParam.tx_power,
        ConfigParam.ble_name,
        ConfigParam.adv_interval,
        ConfigParam.conn_interval,
        ConfigParam.slave_latency,
        ConfigParam.conn_timeout,
        ConfigParam.para_update_timeout,
        ConfigParam.adv_mfr_spc
    };
    /**
     * Display names aligned index by index with paramTypes, filled once in the constructor.
     */
    private final String[] labels;
    /**
     * Holds the values last read from the device and encodes the baud rate; getView reads its
     * fields to prefill rows.
     */
    private final DeviceParams deviceLink;
    /**
     * Row positions to show greyed out; getView tests it with contains on the int position, and an
     * empty list leaves every row enabled.
     */
    private final List disabledRows = new ArrayList();
    /**
     * Index of the row whose reply is awaited, or -1 when none; onDataReceived ignores data while
     * it is -1.
     */
    private int selectedIndex = -1;

    /**
     * Caches the child views of one inflated row so a recycled row skips findViewById, and carries
     * the hex watcher currently attached to its value field.
     */
    private static class RowHolder {
        LinearLayout container;
        TextView nameView;
        EditText valueInput;
        Spinner spinner;
        TextView selectButton;
        TextView sendButton;
        Drawable enabledIcon;
        Drawable disabledIcon;
        HexInputWatcher hexWatcher;

        RowHolder(View row) {
            // A Drawable needs bounds to draw at a set size; both icons become a square of 32 dp
            // converted to pixels.
            int iconSize = DisplayUtils.dipToPx(row.getContext(), 32.0f);
            this.enabledIcon = row.getResources().getDrawable(R.drawable.option_on);
            this.disabledIcon = row.getResources().getDrawable(R.drawable.option_off);
            this.enabledIcon.setBounds(0, 0, iconSize, iconSize);
            this.disabledIcon.setBounds(0, 0, iconSize, iconSize);
            this.nameView = (TextView) row.findViewById(R.id.txt_name);
            this.valueInput = (EditText) row.findViewById(R.id.edit_value);
            this.spinner = (Spinner) row.findViewById(R.id.spinner);
            this.container = (LinearLayout) row.findViewById(R.id.btn_container);
            this.selectButton = (TextView) row.findViewById(R.id.btn_select);
            this.sendButton = (TextView) row.findViewById(R.id.btn_send);
        }

        /**
         * Toggles the label, spinner, field and send button together while the select button is
         * left as is, and switches the label between a dark and a grey colour.
         */
        void setRowEnabled(boolean enabled) {
            this.nameView.setEnabled(enabled);
            this.spinner.setEnabled(enabled);
            this.valueInput.setEnabled(enabled);
            this.sendButton.setEnabled(enabled);
            if (enabled) {
                this.nameView.setTextColor(Color.parseColor("#ff000000"));
            }
            else {
                this.nameView.setTextColor(Color.parseColor("#ffaaaaaa"));
            }
        }
    }

    /**
     * Passes 0 to the base constructor and builds labels from the resource names in order,
     * skipping three of them.
     */
    public ParamsAdapter(ControlActivity activity) {
        super(activity, 0);
        this.deviceLink = new DeviceParams(activity);
        this.labels = new String[this.paramTypes.length];
        String[] fullLabels = activity.getResources().getStringArray(R.array.cc2640_ble_configurable_params);
        int targetIdx = 0;
        int i = 0;
        // Skip the labels of parameters that are not listed in paramTypes
        while (i < fullLabels.length) {
            // With resource indices 2, 3 and 5 dropped, index 4 becomes label 2, index 6 becomes
            // label 3 and so on. The resource array needs exactly twelve entries to fill all nine
            // labels: more would run past the end of labels, and fewer leave trailing nulls.
            if (i != 2 && i != 3) {
                if (i != 5) {
                    this.labels[targetIdx] = fullLabels[i];
                    targetIdx++;
                }
            }
            i++;
        }
    }

    /**
     * Validates the row's input for parameter idx, encodes it and sends it as a write. A rejected
     * value shows a toast and returns without sending or touching selectedIndex.
     */
    private void writeParam(RowHolder row, int idx) {
        byte[] paramValue = null;
        String text = "";
        // Rows 0 and 1 take their value from the spinner, so only text rows need a non-empty
        // trimmed field.
        if (idx > 1) {
            text = row.valueInput.getText().toString().trim();
            if (text.equals("")) {
                ToastUtils.showToastResId(this.context, R.string.params_msg_empty);
                return;
            }
        }
        ConfigParam param = this.paramTypes[idx];
        switch (param) {
            case cc2640_r2_baud_rate:
                // DeviceParams turns the spinner position into the bytes to send rather than the
                // position being sent directly.
                paramValue = this.deviceLink.encodeBaudRate(row.spinner.getSelectedItemPosition());
                break;
            case tx_power:
                // The selected position itself is sent as one byte.
                paramValue = new byte[]{(byte) row.spinner.getSelectedItemPosition()};
                break;
            case rx_gain:
                paramValue = new byte[]{(byte) row.spinner.getSelectedItemPosition()};
                break;
            case trans_speed:
                paramValue = new byte[]{(byte) row.spinner.getSelectedItemPosition()};
                break;
            case ble_name:
                // getBytes uses the platform default charset, so the 18 character limit set in
                // getView bounds characters, not bytes.
                paramValue = text.getBytes();
                break;
            case password:
                if (text.length() < 6) {
                    ToastUtils.showToastResId(this.context, R.string.params_msg_input_password);
                    return;
                } else {
                    paramValue = HexUtil.hexToBytes(String.format("%08x", Integer.valueOf(text)));
                    break;
                }
            case adv_interval:
                // parseInt throws NumberFormatException for text that is not a decimal integer;
                // the number input type set in getView limits what can be typed.
                int interval = Integer.parseInt(text);
                if (interval < 32 || interval > 48000) {
                    ToastUtils.showToastResId(this.context, R.string.params_msg_adv_interval);
                    return;
                } else {
                    // Accepted values are formatted as four hex digits, so 160 becomes "00a0" and
                    // the upper bound 48000 becomes "bb80", which still fits.
                    paramValue = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                    break;
                }
            case conn_interval:
                int val = Integer.valueOf(text).intValue();
                // The range 16 to 3200 is inclusive; 3200 formats to "0c80".
                if (val >= 16 && val <= 3200) {
                    paramValue = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                    break;
                } else {
                    ToastUtils.showToastResId(this.context, R.string.params_msg_conn_interval);
                    return;
                }
            case slave_latency:
                int latency = Integer.valueOf(text).intValue();
                // Only 0 through 4 pass, and they are still padded to four hex digits like the
                // other numeric fields, so 4 becomes "0004".
                if (latency > 4 || latency < 0) {
                    ToastUtils.showToastResId(this.context, R.string.params_msg_slave_latency);
                    return;
                } else {
                    paramValue = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                    break;
                }
            case conn_timeout:
                int timeout = Integer.valueOf(text).intValue();
                // The range 10 to 1000 is inclusive; for example, 400 becomes "0190".
                if (timeout > 1000 || timeout < 10) {
                    ToastUtils.showToastResId(this.context, R.string.params_msg_conn_timeout);
                    return;
                } else {
                    paramValue = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                    break;
                }
            case para_update_timeout:
                int para_timeout = Integer.valueOf(text).intValue();
                if (para_timeout > 20 || para_timeout < 0) {
                    ToastUtils.showToastResId(this.context, R.string.params_msg_para_update_timeout);
                    return;
                } else {
                    // Unlike the other numeric fields, this one is sent as a single byte, which
                    // holds any value from 0 to 20.
                    paramValue = new byte[]{(byte) para_timeout};
                    break;
                }
            case adv_mfr_spc: {
                // The field accepts up to 44 characters, so the parsed bytes can exceed 20;
                // copyOfRange keeps the first 20 and drops the rest.
                byte[] mfr_spc = HexUtil.parseHex(text);
                int mfr_len = mfr_spc.length;
                // Manufacturer specific data is limited to 20 bytes
                if (mfr_len > 20) {
                    paramValue = Arrays.copyOfRange(mfr_spc, 0, 20);
                }
                else {
                    paramValue = mfr_spc;
                }
            }
            break;
        }
        // On false the row is not recorded in selectedIndex and no sent toast appears, so no reply
        // is expected for it.
        final boolean sent = this.commandSender.writeParam(param, paramValue);
        if (sent) {
            this.selectedIndex = idx;
            ToastUtils.showToastResId(this.context, R.string.params_msg_sent);
        }
        // Runs whether or not the write went out.
        row.valueInput.clearFocus();
    }

    /**
     * Routes a reply to the row in selectedIndex. DeviceParams parses it into its field, and
     * notifyDataSetChanged rebinds the rows so getView prefills the new value.
     */
    @Override
    protected void onDataReceived(byte[] data) {
        // A reply that arrives while no read or write is pending is dropped.
        if (this.selectedIndex == -1) {
            return;
        }
        Log.i("CC2340R5ParamsAdapter", "handleData() - " + this.selectedIndex + " -> " + paramTypes[this.selectedIndex]);
        this.deviceLink.applyParameter(this.paramTypes[this.selectedIndex], data, this.labels[this.selectedIndex]);
        notifyDataSetChanged();
        // In writing mode, only a reply advances the sequence. The last index ends it through
        // finishSequence instead of wrapping.
        if (autoAdvance) {
            // Move on to the next parameter until all have been handled
            if (this.selectedIndex < this.paramTypes.length - 1) {
                // For example, a reply for row 3 of 9 leads to a read of row 4, while a reply for
                // row 8 takes the else branch and ends the run.
                this.selectedIndex++;
                selectPosition(this.selectedIndex);
            } else {
                this.selectedIndex = -1;
                finishSequence();
            }
        } else {
            // Outside auto mode one reply closes the exchange, and later data is ignored until the
            // next select or send.
            this.selectedIndex = -1;
        }
    }

    @Override
    protected void selectPosition(int idx) {
        // selectedIndex is set before the read is issued so that the reply is matched to this row.
        this.selectedIndex = idx;
        this.commandSender.readParam(this.paramTypes[idx]);
    }

    @Override
    public int getCount() {
        return this.paramTypes.length;
    }

    @Override
    public Object getItem(int position) {
        // Items are the ConfigParam values, and item ids are simply the positions.
        return this.paramTypes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View target = null;
        final int position = pos;
        final RowHolder rowHolder;
        if (convertView == null) {
            target = LayoutInflater.from(this.context).inflate(R.layout.ctrl_config_item, (ViewGroup) null);
            rowHolder = new RowHolder(target);
            target.setTag(rowHolder);
        } else {
            rowHolder = (RowHolder) convertView.getTag();
            target = convertView;
        }
        rowHolder.nameView.setText(this.labels[position]);
        String prefill = "";
        String hint = "";
        int filterLength = 4;
        int inputType = InputType.TYPE_CLASS_TEXT;
        int valueVisibility = View.GONE;
        int spinnerVisibility = View.GONE;
        BaseAdapter spinnerAdapter = null;
        int spinnerSelection = 0;
        // A recycled view may carry the hex watcher from the manufacturer data row. It is removed
        // first so other parameters are not filtered as hex, and only that case attaches a new
        // one.
        if (rowHolder.hexWatcher != null) {
            rowHolder.valueInput.removeTextChangedListener(rowHolder.hexWatcher);
            rowHolder.hexWatcher = null;
        }
        switch (this.paramTypes[position]) {
            case cc2640_r2_baud_rate:
                spinnerAdapter = new ArrayAdapter<>(this.context, R.layout.layout_spinner_item, this.deviceLink.getBaudRates());
                // Spinner positions come from the values last stored in DeviceParams.
                spinnerSelection = this.deviceLink.baudIndex;
                spinnerVisibility = View.VISIBLE;
                filterLength = 20;
                break;
            case tx_power:
                spinnerAdapter = new TxPowerAdapter(this.context, DeviceModel.CC2340_R5);
                spinnerSelection = this.deviceLink.txPower;
                spinnerVisibility = View.VISIBLE;
                filterLength = 20;
                break;
            case rx_gain:
                String[] rxGainChoices = this.context.getResources().getStringArray(R.array.ZB2011_working_channel_params);
                spinnerAdapter = new ArrayAdapter<>(this.context, R.layout.layout_spinner_item, rxGainChoices);
                spinnerSelection = this.deviceLink.rxGain;
                spinnerVisibility = View.VISIBLE;
                filterLength = 20;
                break;
            case trans_speed:
                String[] speedChoices = this.context.getResources().getStringArray(R.array.CC2340_R5_ble_speed);
                spinnerAdapter = new ArrayAdapter<>(this.context, R.layout.layout_spinner_item, speedChoices);
                spinnerSelection = this.deviceLink.transSpeed;
                spinnerVisibility = View.VISIBLE;
                filterLength = 20;
                break;
            case ble_name:
                prefill = this.deviceLink.bleName;
                valueVisibility = View.VISIBLE;
                filterLength = 18;
                break;
            case password:
                prefill = this.deviceLink.password;
                valueVisibility = View.VISIBLE;
                filterLength = 6;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case adv_interval:
                hint = this.context.getString(R.string.params_hint_adv_interval);
                prefill = this.deviceLink.advInterval + "";
                valueVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                filterLength = 5;
                break;
            case conn_interval:
                hint = this.context.getString(R.string.params_hint_conn_interval);
                prefill = this.deviceLink.connInterval + "";
                valueVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                filterLength = 4;
                break;
            case slave_latency:
                hint = this.context.getString(R.string.params_hint_slave_latency);
                prefill = this.deviceLink.slaveLatency + "";
                valueVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                filterLength = 1;
                break;
            case conn_timeout:
                hint = this.context.getString(R.string.params_hint_conn_timeout);
                prefill = this.deviceLink.connTimeout + "";
                valueVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                filterLength = 4;
                break;
            case para_update_timeout:
                hint = this.context.getString(R.string.params_hint_para_update_timeout);
                prefill = this.deviceLink.paraUpdateTimeout + "";
                valueVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                filterLength = 2;
                break;
            case adv_mfr_spc:
                hint = this.context.getString(R.string.params_hint_adv_mfr_spc);
                prefill = this.deviceLink.advMfrData;
                valueVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                filterLength = 44;
                // The watcher is stored in the holder so the next bind of this view can detach it.
                rowHolder.hexWatcher = new HexInputWatcher(null, null, 0, 44, null);
                rowHolder.valueInput.addTextChangedListener(rowHolder.hexWatcher);
                break;
            // Parameters without a case show both controls with a 20 character limit.
            default:
                valueVisibility = View.VISIBLE;
                spinnerVisibility = View.VISIBLE;
                filterLength = 20;
                break;
        }
        rowHolder.valueInput.setVisibility(valueVisibility);
        rowHolder.spinner.setVisibility(spinnerVisibility);
        // The first two rows are spinner based, the rest use the text input
        if (position < 2) {
            rowHolder.spinner.setAdapter(spinnerAdapter);
            // The selection is applied only when it lies inside the adapter's range, so a stored
            // index of 7 with five entries leaves the spinner at its default.
            if (spinnerAdapter != null && spinnerSelection >= 0 && spinnerSelection < spinnerAdapter.getCount()) {
                rowHolder.spinner.setSelection(spinnerSelection);
            }
        } else {
            // Filters, input type, text and hint are reset on every bind because a recycled field
            // may still hold another row's settings. For the manufacturer data row the hex watcher
            // is already attached, so the prefill also passes through it.
            InputFilter[] filters = {new InputFilter.LengthFilter(filterLength)};
            rowHolder.valueInput.setFilters(filters);
            rowHolder.valueInput.setInputType(inputType);
            rowHolder.valueInput.setText(prefill);
            rowHolder.valueInput.setHint(hint);
        }
        // Listeners are set anew on each bind so a recycled row acts on its current position;
        // select is ignored during auto-advance or while the sender is busy.
        rowHolder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!autoAdvance && !commandSender.isBusy()) {
                    selectPosition(position);
                }
            }
        });
        // Send is blocked only while the sender is busy, so it also works during auto-advance.
        rowHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!commandSender.isBusy()) {
                    writeParam(rowHolder, position);
                }
            }
        });
        // The enabled state is recomputed on each bind so a recycled view does not keep another
        // row's state.
        rowHolder.setRowEnabled(!this.disabledRows.contains(position));
        return target;
    }
}
