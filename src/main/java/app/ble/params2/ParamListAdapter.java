/*
 * Shows the module's parameters as a list whose rows read from and write to the device through
 * commandSender. Row order comes from paramKeys, and paramNames holds the label for the same
 * position. A read starts in selectPosition, which records the row in currentIndex; the reply
 * arrives in onDataReceived, Cc2640ParamHandler decodes it into its fields, and
 * notifyDataSetChanged makes getView redraw the rows from those fields. saveParam checks a row's
 * input, encodes it and writes it, and each row's edit and save buttons do nothing while
 * commandSender is busy.
 */
package app.ble.params2;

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

import ble2.ConfigParam;
import adc.control.BaseParamAdapter;
import adc.control.TxPowerAdapter;
import ble.DeviceModel;
import app.util.HexUtil;
import app.util.DisplayUtils;
import app.util.ToastUtils;
import app.update.HexInputWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParamListAdapter extends BaseParamAdapter {

    /**
     * Row order and index space for the whole adapter: currentIndex, paramNames and every position
     * passed to getView index this array.
     */
    private final ConfigParam[] paramKeys = {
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
     * Row positions that getView disables through ViewHolder.setEditable; it starts empty, and
     * contains is called with the boxed position.
     */
    private final List readOnlyPositions;

    private final String[] paramNames;

    private final Cc2640ParamHandler paramHandler;

    public ParamListAdapter(ControlActivity activity) {
        super(activity, 0);
        readOnlyPositions = new ArrayList<>();
        paramHandler = new Cc2640ParamHandler(activity);
        paramNames = new String[paramKeys.length];
        // The loop fills paramNames in paramKeys order, so allNames may hold at most
        // paramKeys.length + 3 entries; one more would write past the end of paramNames.
        String[] allNames = activity.getResources().getStringArray(R.array.str_tt_01_rs485_name_arr);
        // skip the names of entries that this module does not show
        for (int i = 0, j = 0; i < allNames.length; i++) {
            if (i != 2 && i != 3 && i != 5) {
                paramNames[j++] = allNames[i];
            }
        }
    }

    @Override
    protected void onDataReceived(byte[] data) {
        // -1 means no request is waiting, so a reply that arrives without one is dropped.
        if (currentIndex == -1) {
            return;
        }
        Log.i("CC2640R2LParamsAdapter", "handleData() - " + currentIndex + " -> " + paramKeys[currentIndex]);

        // The reply is decoded before notifyDataSetChanged so the redrawn rows already see the new
        // value.
        paramHandler.handleParam(paramKeys[currentIndex], data, paramNames[currentIndex]);
        notifyDataSetChanged();

        // In batch mode each reply starts the read of the next row, so the list is read one
        // parameter at a time, and finishSequence runs after the last row. A single read clears the
        // pending index instead.
        if (autoAdvance) {
            if (currentIndex < paramKeys.length - 1) {
                currentIndex++;
                selectPosition(currentIndex);
            } else {
                currentIndex = -1;
                finishSequence();
            }
        } else {
            currentIndex = -1;
        }
    }

    @Override
    protected void selectPosition(int index) {
        // Set before the read so the reply is matched to this row in onDataReceived.
        currentIndex = index;
        // The reply comes later through onDataReceived, which uses the index set here to pick the
        // key and the name.
        commandSender.readParam(paramKeys[index]);
    }

    private void saveParam(ViewHolder viewHolder, int index) {
        String content = "";
        // Positions 0 and 1 are spinner rows whose value comes from the selected item, so only
        // text rows read the input and refuse it when empty.
        if (index > 1) {
            content = viewHolder.valueInput.getText().toString().trim();
            if (content.equals("")) {
                ToastUtils.showToastResId(activity, R.string.str_cannot_be_empty);
                return;
            }
        }

        byte[] data = null;
        ConfigParam paramKey = paramKeys[index];
        switch (paramKey) {
            case cc2640_r2_baud_rate:
                // The spinner position indexes the same baud-rate labels the handler parses, so
                // the handler can turn it back into a rate.
                int baudRateIndex = viewHolder.valueSpinner.getSelectedItemPosition();
                data = paramHandler.buildBaudRateBytes(baudRateIndex);
                break;
            case tx_power:
            case rx_gain:
            case trans_speed:
                // These keys send the spinner position as one byte; this local currentIndex
                // shadows the field and does not change the pending row.
                int currentIndex = viewHolder.valueSpinner.getSelectedItemPosition();
                data = new byte[]{(byte) currentIndex};
                break;
            case ble_name:
                // Bytes use the platform default charset; getView limits the name to 18
                // characters.
                data = content.getBytes();
                break;
            case password:
                // Shorter input is refused and getView caps the field at 6, so the password is
                // exactly six digits.
                if (content.length() < 6) {
                    ToastUtils.showToastResId(activity, R.string.str_pwd_need_6_num);
                    return;
                }
                // E.g. 123456 becomes "0001e240" before conversion to bytes.
                int value = Integer.valueOf(content);
                String hexString = String.format("%08x", value);
                data = HexUtil.hexToBytes(hexString);
                break;
            case adv_interval:
                // The input type is numeric, but Integer.valueOf throws on text that is not a
                // number. Accepted values are 32 to 24000; e.g. 160 becomes the four hex digits
                // "00a0".
                int hexValue = Integer.valueOf(content);
                if (hexValue < 32 || hexValue > 24000) {
                    ToastUtils.showToastResId(activity, R.string.str_adv_interval_range_wrong);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(content)));
                break;
            case conn_interval:
                hexValue = Integer.valueOf(content);
                // 0x10 to 0xC80 is 16 to 3200 in the decimal the user types.
                if (hexValue < 0x10 || hexValue > 0xC80) {
                    ToastUtils.showToastResId(activity, R.string.str_conn_interval_range_wrong);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(content)));
                break;
            case slave_latency:
                hexValue = Integer.valueOf(content);
                // Accepted range 0 to 4, matching the one-digit field.
                if (hexValue > 0x0004 || hexValue < 0x0000) {
                    ToastUtils.showToastResId(activity, R.string.str_slave_latency_range_wrong);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(content)));
                break;
            case conn_timeout:
                hexValue = Integer.valueOf(content);
                // Accepted range 10 to 1000; the handler shows the value times 10 ms.
                if (hexValue > 1000 || hexValue < 10) {
                    ToastUtils.showToastResId(activity, R.string.str_conn_timeout_range_wrong);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(content)));
                break;
            case para_update_timeout:
                hexValue = Integer.valueOf(content);
                if (hexValue > 20 || hexValue < 0) {
                    ToastUtils.showToastResId(activity, R.string.str_para_update_timeout_range_wrong);
                    return;
                }
                // 0 to 20 fits in one byte.
                data = new byte[]{(byte) hexValue};
                break;
            case adv_mfr_spc:
                // The content is parsed as hex and cut to its first 20 bytes.
                data = HexUtil.parseHex(content);
                if (data.length > 20) {
                    data = Arrays.copyOfRange(data, 0, 20);
                }
                break;
        }

        // The index is set only when the write is accepted. The device's reply is then handled in
        // onDataReceived as this row's value, and outside batch mode that clears the index again.
        if (commandSender.writeParam(paramKey, data)) {
            this.currentIndex = index;
            ToastUtils.showToastResId(activity, R.string.str_input_saved_successfully);
        }

        // Runs after both accepted and refused writes, but not after an input check that returned
        // early.
        viewHolder.valueInput.clearFocus();
    }

    @Override
    public int getCount() {
        // One row per key in paramKeys.
        return paramKeys.length;
    }

    @Override
    public Object getItem(int position) {
        return paramKeys[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled: a view is inflated once and its ViewHolder is kept in the tag, so
        // every setting below must be applied again for each position.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_ttr01_rs485_paras, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.labelView.setText(paramNames[position]);
        // A recycled row may still carry the hex watcher from the adv_mfr_spc row; removing it
        // keeps that filtering off other rows, and that case adds a fresh one below.
        if (viewHolder.hexWatcher != null) {
            viewHolder.valueInput.removeTextChangedListener(viewHolder.hexWatcher);
            viewHolder.hexWatcher = null;
        }

        // The defaults describe a spinner row; each text case switches to the input instead.
        BaseAdapter spinnerAdapter = null;
        int selectedIdx = 0;
        int inputVisibility = View.GONE;
        int spinnerVisibility = View.VISIBLE;

        int inputType = InputType.TYPE_CLASS_TEXT;
        String inputValue = "";
        String hintValue = "";
        int maxLength = 20;
        // Values come from the handler's fields, so a row shows the last read value, or the
        // field's initial value before any read.
        switch (paramKeys[position]) {
            case cc2640_r2_baud_rate:
                selectedIdx = paramHandler.baudRateIndex;
                String[] baudRates = activity.getResources().getStringArray(R.array.baud_rate_arr);
                spinnerAdapter = new ArrayAdapter<>(activity, R.layout.item_tt01_rs485_spinner1, baudRates);
                break;
            case tx_power:
                spinnerAdapter = new TxPowerAdapter(activity, DeviceModel.CC2640_R2);
                selectedIdx = paramHandler.txPower;
                break;
            case rx_gain:
                String[] rxGains = activity.getResources().getStringArray(R.array.str_rx_gain_arr);
                spinnerAdapter = new ArrayAdapter<>(activity, R.layout.item_tt01_rs485_spinner1, rxGains);
                selectedIdx = paramHandler.rxGain;
                break;
            case trans_speed:
                String[] transSpeeds = activity.getResources().getStringArray(R.array.str_trans_speed_arr);
                spinnerAdapter = new ArrayAdapter<>(activity, R.layout.item_tt01_rs485_spinner1, transSpeeds);
                selectedIdx = paramHandler.transSpeed;
                break;
            case ble_name:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_TEXT;
                inputValue = paramHandler.bleName;
                maxLength = 18;
                break;
            case password:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                inputValue = paramHandler.password;
                maxLength = 6;
                break;
            case adv_interval:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                inputValue = String.valueOf(paramHandler.advInterval);
                maxLength = 5;
                hintValue = activity.getString(R.string.str_dlg_hint_adv_interval);
                break;
            case conn_interval:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                inputValue = String.valueOf(paramHandler.connInterval);
                maxLength = 4;
                hintValue = activity.getString(R.string.str_dlg_hint_conn_interval);
                break;
            case slave_latency:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                inputValue = String.valueOf(paramHandler.slaveLatency);
                maxLength = 1;
                hintValue = activity.getString(R.string.str_dlg_hint_slave_latency);
                break;
            case conn_timeout:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                inputValue = String.valueOf(paramHandler.connTimeout);
                maxLength = 4;
                hintValue = activity.getString(R.string.str_dlg_hint_conn_timeout);
                break;
            case para_update_timeout:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_NUMBER;
                inputValue = String.valueOf(paramHandler.paraUpdateTimeout);
                maxLength = 2;
                hintValue = activity.getString(R.string.str_dlg_hint_para_update_timeout);
                break;
            case adv_mfr_spc:
                inputVisibility = View.VISIBLE;
                spinnerVisibility = View.GONE;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                inputValue = paramHandler.advMfrSpc;
                // 44 characters of hex text; saveParam keeps at most 20 bytes of it.
                maxLength = 44;
                hintValue = activity.getString(R.string.str_adv_mfr_specific);
                viewHolder.hexWatcher = new HexInputWatcher(null, null, 0, maxLength, null);
                viewHolder.valueInput.addTextChangedListener(viewHolder.hexWatcher);
                break;
            default:
                inputVisibility = View.VISIBLE;
                break;
        }

        viewHolder.valueInput.setVisibility(inputVisibility);
        viewHolder.valueSpinner.setVisibility(spinnerVisibility);
        // Positions 0 and 1 use the spinner; the selection is set only when the stored index is
        // inside the adapter's range, otherwise the new adapter's own selection stays.
        if (position < 2) {
            viewHolder.valueSpinner.setAdapter(spinnerAdapter);
            if (spinnerAdapter != null && selectedIdx >= 0 && selectedIdx < spinnerAdapter.getCount()) {
                viewHolder.valueSpinner.setSelection(selectedIdx);
            }
        } else {
            // Filter, input type, text and hint are all reset, because a recycled view may come
            // from a row with other settings.
            InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
            viewHolder.valueInput.setFilters(filters);
            viewHolder.valueInput.setInputType(inputType);
            viewHolder.valueInput.setText(inputValue);
            viewHolder.valueInput.setHint(hintValue);
        }

        // Listeners are replaced on each bind so they capture this position rather than the one
        // the recycled view last showed.
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single reads are refused during batch mode, since selectPosition would overwrite
                // the index that the batch is waiting on.
                if (!autoAdvance && !commandSender.isBusy()) {
                    selectPosition(position);
                }
            }
        });

        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving is allowed in batch mode too, just not while commandSender is busy.
                if (!commandSender.isBusy()) {
                    saveParam(finalViewHolder, position);
                }
            }
        });

        // Applied last so a recycled view's enabled state matches this position.
        viewHolder.setEditable(!readOnlyPositions.contains(position));

        return convertView;
    }

    /**
     * Holds one row's views, found once per inflation, and the hex watcher currently attached to
     * its input.
     */
    private static class ViewHolder {
        TextView labelView;
        EditText valueInput;
        Spinner valueSpinner;
        LinearLayout rowLayout;
        TextView editButton;
        TextView saveButton;
        HexInputWatcher hexWatcher;

        Drawable disabledIcon;
        Drawable enabledIcon;

        ViewHolder(View rowView) {
            // The lock icons are sized to a 32 dp square, converted to pixels for this screen.
            int drawableWidth = DisplayUtils.dipToPx(rowView.getContext(), 32.0F);
            int drawableHeight = drawableWidth;
            enabledIcon = rowView.getResources().getDrawable(R.drawable.ic_lock_green_24dp);
            disabledIcon = rowView.getResources().getDrawable(R.drawable.ic_lock_red_24dp);

            enabledIcon.setBounds(0, 0, drawableWidth, drawableHeight);
            disabledIcon.setBounds(0, 0, drawableWidth, drawableHeight);

            labelView = rowView.findViewById(R.id.tv_config_label);
            valueInput = rowView.findViewById(R.id.edt_config_value);
            valueSpinner = rowView.findViewById(R.id.spinner_value);
            rowLayout = rowView.findViewById(R.id.rl_config_row);
            editButton = rowView.findViewById(R.id.tv_edit);
            saveButton = rowView.findViewById(R.id.tv_save);
        }

        /**
         * Disables the label, both inputs and the save button, and greys the label; the edit
         * button stays enabled, so a read-only row can still be read.
         */
        void setEditable(boolean editable) {
            labelView.setEnabled(editable);
            valueSpinner.setEnabled(editable);
            valueInput.setEnabled(editable);
            saveButton.setEnabled(editable);
            if (editable) {
                labelView.setTextColor(Color.parseColor("#ff000000"));
            } else {
                labelView.setTextColor(Color.parseColor("#ffaaaaaa"));
            }
        }
    }
}
