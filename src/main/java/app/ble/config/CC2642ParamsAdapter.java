/*
 * Drives a list screen that reads and writes eleven configuration parameters of a connected BLE
 * module through commandSender. Each row shows either a spinner (positions 0–3) or a
 * length-limited edit box (positions 4–10). It also has a select control that reads the value and
 * an apply control that validates, encodes and writes it. onDataReceived matches each reply to the
 * parameter at currentIndex, hands it to the BleParamsHandler store and redraws the list from the
 * store's fields. With autoAdvance set, each reply starts the read of the next row until the last,
 * then finishSequence runs; currentIndex is -1 whenever no reply is expected.
 */
package app.ble.config;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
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

import ble.DeviceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adc.control.BaseParamAdapter;
import adc.control.TxPowerAdapter;

import ble2.ConfigParam;

import app.util.HexUtil;

import app.util.DisplayUtils;
import app.util.ToastUtils;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.firmware2.FwRevisionInfo;
import app.update.HexInputWatcher;

public class CC2642ParamsAdapter extends BaseParamAdapter {
    /**
     * Holds the values decoded from device replies; getView reads its fields to fill each row on
     * every bind.
     */
    private final BleParamsHandler store;
    /**
     * The position in this array is the list position, the index into titles and the index that
     * writeParam and getView use. The spinner parameters must stay first because both methods test
     * idx > 3 or position < 4 rather than the parameter itself.
     */
    private final ConfigParam[] params = {
            ConfigParam.cc2640_r2_baud_rate,
            ConfigParam.tx_power,
            ConfigParam.rx_gain,
            ConfigParam.trans_speed,

            ConfigParam.ble_name,
            ConfigParam.adv_interval,
            ConfigParam.conn_interval,
            ConfigParam.slave_latency,
            ConfigParam.conn_timeout,
            ConfigParam.para_update_timeout,
            ConfigParam.adv_mfr_spc
    };

    /**
     * List positions whose rows are drawn disabled; getView checks membership on every bind.
     */
    private final List disabledPositions = new ArrayList<>();

    private static class ViewHolder {
        TextView title;
        EditText value_edit;
        Spinner spinner;
        TextView select;
        TextView apply;
        LinearLayout container;
        Drawable ic_on;
        Drawable ic_off;
        HexInputWatcher hexWatcher;

        /**
         * Looks up the row's child views once per inflated row; recycled rows get the same holder
         * back through the view tag.
         */
        ViewHolder(View rootView) {
            int icon_w = 32, icon_h = 32;
            icon_w = DisplayUtils.dipToPx(rootView.getContext(), 32.0F);
            icon_h = icon_w;

            ic_on = rootView.getResources().getDrawable(R.drawable.on);
            ic_off = rootView.getResources().getDrawable(R.drawable.off);
            ic_on.setBounds(0, 0, icon_w, icon_h);
            ic_off.setBounds(0, 0, icon_w, icon_h);

            title = (TextView) rootView.findViewById(R.id.title);
            value_edit = (EditText) rootView.findViewById(R.id.value_edit);
            spinner = (Spinner) rootView.findViewById(R.id.spinner);
            container = (LinearLayout) rootView.findViewById(R.id.container);
            select = (TextView) rootView.findViewById(R.id.select);
            apply = (TextView) rootView.findViewById(R.id.apply);

        }

        /**
         * Greys the title and disables spinner, edit box and apply; select is left enabled, so a
         * disabled row can still be read.
         */
        void setItemEnabled(boolean enabled) {
            title.setEnabled(enabled);
            spinner.setEnabled(enabled);
            value_edit.setEnabled(enabled);
            apply.setEnabled(enabled);

            if (enabled) {
                title.setTextColor(Color.parseColor("#ff000000"));
            } else {
                title.setTextColor(Color.parseColor("#ffaaaaaa"));
            }
        }
    }

    /**
     * Display names aligned with params by index; each one is also passed to the store along with
     * its parameter's reply.
     */
    private final String[] titles;

    public CC2642ParamsAdapter(ControlActivity activity) {
        super(activity, 0);
        store = new BleParamsHandler(activity);

        // Position 7 is slave_latency in params, so on firmware whose minor revision is above 1
        // that row cannot be edited or written.
        if (isMultipleConnection()) {
            // disable the slave latency item
            disabledPositions.add(7);
        }

        titles = new String[params.length];
        // pick necessary titles for supported parameters
        String[] names = activity.getResources().getStringArray(R.array.param_names);
        // Takes names 0–4 for positions 0–4 and names 6–11 for positions 5–10, skipping name 5, so
        // param_names must hold at least 12 entries in that order.
        System.arraycopy(names, 0, titles, 0, 5);
        System.arraycopy(names, 6, titles, 5, 6);
    }


    /**
     * Reads the saved model number string (empty if none was saved) and extracts its minor
     * revision through FwRevisionInfo. It logs both and reports true for any minor revision above
     * 1.
     */
    private boolean isMultipleConnection() {
        String modelNumStr;
        modelNumStr = PrefsUtils.getPrefString(context, "model_number_string", "");
        int revNum = FwRevisionInfo.parseRevisionMinor(modelNumStr);
        LogUtils.logInfo(".cc2642.adapter.CC2642ParamsAdapter", "isMultipleConnection() - " + modelNumStr + " -> " + revNum);
        return revNum > 1;
    }

    /**
     * Encodes the row's current input into the payload for params[idx] and sends it. Empty or
     * out-of-range input shows a toast and sends nothing.
     */
    private void writeParam(ViewHolder holder, int idx) {
        String text = "";
        // Rows above 3 are edit-box rows, so their text must be non-empty before any case parses
        // it; spinner rows ignore the edit box.
        if (idx > 3) {
            text = holder.value_edit.getText().toString().trim();
            if (text.equals("")) {
                ToastUtils.showToastResId(context, R.string.no_written);
                return;
            }
        }

        ConfigParam param = params[idx];
        byte[] value = null;
        switch (param) {
            // The baud rate index is turned into a full command by the store rather than sent as a
            // raw byte.
            case cc2640_r2_baud_rate:
                int pos = holder.spinner.getSelectedItemPosition();
                value = store.buildBaudRateCommand(pos);
                break;
            case tx_power:
                pos = holder.spinner.getSelectedItemPosition();
                // Spinner rows send the selected position itself as one byte, so the spinner item
                // order must match the values the module expects.
                value = new byte[]{(byte) pos};
                break;

            case rx_gain:
                pos = holder.spinner.getSelectedItemPosition();
                value = new byte[]{(byte) pos};
                break;

            case trans_speed:
                pos = holder.spinner.getSelectedItemPosition();
                value = new byte[]{(byte) pos};
                break;

            case ble_name:
                // Encodes with the platform default charset; getView caps the name at 18
                // characters.
                value = text.getBytes();
                break;

            case password:
                // 输入框已限制最大长度, 只需再判断长度太小问题
                if (text.length() < 6) {
                    ToastUtils.showToastResId(context, R.string.wrong_pwd);
                    return;
                }
                Integer pwd = Integer.valueOf(text);
                text = String.format("%08x", pwd);
                value = HexUtil.hexToBytes(text);
                break;

            case adv_interval:
                // 范围验证
                int ivalue = Integer.valueOf(text);
                // Accepts 32 to 24000; text that is not a number makes Integer.valueOf throw a
                // NumberFormatException before this check is reached.
                if (ivalue < 32 || ivalue > 24000) {
                    ToastUtils.showToastResId(context, R.string.wrong_adv_interval);
                    return;
                }
                // Formats as four hex digits, e.g. 160 becomes "00a0" and 24000 becomes "5dc0",
                // which HexUtil turns into the byte payload.
                text = String.format("%04x", Integer.valueOf(text));
                value = HexUtil.hexToBytes(text);
                break;

            case conn_interval:
                // 范围验证
                ivalue = Integer.valueOf(text);
                // Accepts 16 to 3200, encoded like the advertising interval, e.g. 3200 becomes
                // "0c80".
                if (ivalue < 16 || ivalue > 3200) {
                    ToastUtils.showToastResId(context, R.string.wrong_conn_interval);
                    return;
                }
                text = String.format("%04x", Integer.valueOf(text));
                value = HexUtil.hexToBytes(text);
                break;

            case slave_latency:
                // 范围验证
                ivalue = Integer.valueOf(text);
                // Accepts 0 to 4; getView limits the edit box to one character.
                if (ivalue > 4 || ivalue < 0) {
                    ToastUtils.showToastResId(context, R.string.wrong_slave_latency);
                    return;
                }
                text = String.format("%04x", Integer.valueOf(text));
                value = HexUtil.hexToBytes(text);
                break;

            case conn_timeout:
                // 范围验证
                ivalue = Integer.valueOf(text);
                // Accepts 10 to 1000, e.g. 1000 becomes "03e8".
                if (ivalue > 1000 || ivalue < 10) {
                    ToastUtils.showToastResId(context, R.string.wrong_conn_timeout);
                    return;
                }
                text = String.format("%04x", Integer.valueOf(text));
                value = HexUtil.hexToBytes(text);
                break;

            case para_update_timeout:
                // 范围验证
                ivalue = Integer.valueOf(text);
                if (ivalue > 20 || ivalue < 0) {
                    ToastUtils.showToastResId(context, R.string.wrong_para_update_timeout);
                    return;
                }
                // Unlike the four-hex-digit fields, this value (0 to 20) is sent as a single byte.
                value = new byte[]{(byte) ivalue};
                break;

            case adv_mfr_spc:
                // Hex text becomes raw bytes, and anything past 20 bytes is dropped; getView
                // allows up to 44 characters of input.
                value = HexUtil.parseHexInput(text);
                if (value.length > 20) {
                    value = Arrays.copyOfRange(value, 0, 20);
                }
                break;
        }
        // currentIndex is set only when the sender accepts the command, so the reply is routed to
        // this parameter; if it refuses, the index keeps its previous value.
        if (commandSender.writeParam(param, value)) {
            currentIndex = idx;
            ToastUtils.showToastResId(context, R.string.start_modify);
        }
        // Focus is cleared whether or not the write was sent.
        holder.value_edit.clearFocus();
    }

    @Override
    protected void onDataReceived(byte[] data) {
        // A reply while currentIndex is -1 has no pending request and is dropped.
        int idx = currentIndex;
        if (idx == -1) return;

        // The store decodes the reply for the requested parameter; the redraw that follows makes
        // getView refill every visible row from the store's updated fields.
        store.handleParam(params[idx], data, titles[idx]);

        // 刷新显示
        notifyDataSetChanged();

        if (autoAdvance) {
            // continue query next parameter
            if (currentIndex < params.length - 1) {
                // Reads proceed in params order, and the incremented index is both the next row
                // and the key its reply will be matched to. For example, after the reply for
                // position 9 the read for 10 starts, and after 10 the sequence ends.
                selectPosition(++currentIndex);
            } else {
                currentIndex = -1;
                finishSequence();
            }
        } else {
            // A single read clears the index, so data arriving afterwards is ignored until the
            // next request.
            currentIndex = -1;
        }
    }

    @Override
    protected void selectPosition(int position) {
        // The index is set before the read is sent so the reply finds it in onDataReceived.
        currentIndex = position;
        commandSender.readParam(params[currentIndex]);
    }

    @Override
    public int getCount() {
        return params.length;
    }

    @Override
    public Object getItem(int i) {
        return params[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.param_conifg_item, null);

            holder = new ViewHolder(view);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(titles[position]);

        // Only the adv_mfr_spc row gets a hex watcher; removing the previous one first keeps a
        // recycled view from applying it to another parameter's text.
        if (holder.hexWatcher != null) {
            holder.value_edit.removeTextChangedListener(holder.hexWatcher);
            holder.hexWatcher = null;
        }

        boolean isEditVisible = true;
        boolean isSpinnerVisible = false;
        String edit_string = "";
        String edit_hint = "";
        int edit_input_type = 0;
        int max_length = 0;
        InputFilter[] filters;
        BaseAdapter adapter = null;
        int spinner_pos = -1;

        switch (params[position]) {
            case cc2640_r2_baud_rate:
                isEditVisible = false;
                isSpinnerVisible = true;
                spinner_pos = store.baudRateIndex;
                String[] items = context.getResources().getStringArray(R.array.cc2640_r2_baud_rates);
                adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, items);
                break;

            case tx_power:
                isEditVisible = false;
                isSpinnerVisible = true;
                spinner_pos = store.txPower;
                adapter = new TxPowerAdapter(context, DeviceModel.CC2642_R2);
                break;

            case rx_gain:
                isEditVisible = false;
                isSpinnerVisible = true;
                spinner_pos = store.rxGain;
                String[] gain_items = context.getResources().getStringArray(R.array.cc2640_r2_rx_gains);
                adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, gain_items);
                break;

            case trans_speed:
                isEditVisible = false;
                isSpinnerVisible = true;
                spinner_pos = store.transSpeed;
                String[] speed_items = context.getResources().getStringArray(R.array.cc2640_r2_transmission_speed);
                adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, speed_items);
                break;

            case ble_name:
                edit_string = store.bleName;
                max_length = 18;
                edit_input_type = InputType.TYPE_CLASS_TEXT;
                break;

            case password:
                edit_string = store.password;
                edit_hint = "";
                max_length = 6;
                edit_input_type = InputType.TYPE_CLASS_NUMBER;
                break;

            case adv_interval:
                edit_hint = context.getString(R.string.hint_adv_interval);
                edit_string = String.valueOf(store.advInterval);
                max_length = 5;
                edit_input_type = InputType.TYPE_CLASS_NUMBER;
                break;

            case conn_interval:
                edit_hint = context.getString(R.string.hint_conn_interval);
                edit_string = String.valueOf(store.connInterval);
                max_length = 4;
                edit_input_type = InputType.TYPE_CLASS_NUMBER;
                break;

            case slave_latency:
                edit_hint = context.getString(R.string.hint_slave_latency);
                edit_string = String.valueOf(store.slaveLatency);
                max_length = 1;
                edit_input_type = InputType.TYPE_CLASS_NUMBER;
                break;

            case conn_timeout:
                edit_hint = context.getString(R.string.hint_conn_timeout);
                edit_string = String.valueOf(store.connTimeout);
                max_length = 4;
                edit_input_type = InputType.TYPE_CLASS_NUMBER;
                break;

            case para_update_timeout:
                edit_hint = context.getString(R.string.hint_para_update_timeout);
                edit_string = String.valueOf(store.paraUpdateTimeout);
                max_length = 2;
                edit_input_type = InputType.TYPE_CLASS_NUMBER;
                break;

            case adv_mfr_spc:
                edit_hint = context.getString(R.string.hint_adv_mfr_spc);
                edit_string = store.advMfrData;
                max_length = 44;
                edit_input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                holder.hexWatcher = new HexInputWatcher(null, null, 0, 44, null);
                holder.value_edit.addTextChangedListener(holder.hexWatcher);
                break;

            default:
                isSpinnerVisible = true;
                spinner_pos = 0;
                max_length = 20;
                edit_input_type = InputType.TYPE_CLASS_TEXT;
                break;
        }

        holder.value_edit.setVisibility(isEditVisible ? View.VISIBLE : View.GONE);
        holder.spinner.setVisibility(isSpinnerVisible ? View.VISIBLE : View.GONE);

        // Spinner rows get a new adapter on each bind. The stored index is selected only when it
        // lies within that adapter's item count; otherwise the spinner keeps its default
        // selection.
        if (position < 4) {
            holder.spinner.setAdapter(adapter);
            if (adapter != null && spinner_pos >= 0 && spinner_pos < adapter.getCount()) {
                holder.spinner.setSelection(spinner_pos);
            }
        } else {
            // value edit
            filters = new InputFilter[]{new InputFilter.LengthFilter(max_length)};      // 可禁止超出 maxLength 的输入
            // setFilters replaces any filter left on a recycled view, so each row gets only its
            // own length limit.
            holder.value_edit.setFilters(filters);
            holder.value_edit.setInputType(edit_input_type);
            // Runs after setFilters, so a stored value longer than max_length is cut by the same
            // filter.
            holder.value_edit.setText(edit_string);
            holder.value_edit.setHint(edit_hint);
        }

        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads are ignored while an automatic sequence runs or a command is outstanding,
                // so a second request cannot overwrite currentIndex.
                if (autoAdvance || commandSender.isBusy())
                    return;

                selectPosition(position);
            }
        });

        final ViewHolder holderRef = holder;
        holder.apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes are blocked only while a command is in flight; unlike select, apply still
                // works while autoAdvance is set.
                if (commandSender.isBusy()){
                    return;
                }
                writeParam(holderRef, position);
            }
        });

        // Applied last so it overrides any enabled state left on a recycled view.
        holder.setItemEnabled(!disabledPositions.contains(position));

        return view;
    }
}
