/*
 * Shows one list row per CC2640 R2 configuration parameter and reads or writes that parameter
 * through the inherited commandSender. A row's select button calls selectPosition, which records
 * the row in selectedPosition and requests a read. onDataReceived then passes the reply to the
 * Cc2640Params store under that row's type and name, redraws the list, and either moves on to the
 * next row when autoAdvance is set or clears the selection. The apply button goes through
 * saveParam to writeParam, which validates and encodes the field; once the sender accepts the
 * write, that row becomes selected so its reply is routed the same way.
 */
package app.cc2640.ui;

import android.content.res.Resources;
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

import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.firmware2.FwRevisionInfo;
import app.update.HexInputWatcher;
import app.util.DisplayUtils;
import app.util.ToastUtils;

import ble2.ConfigParam;

import adc.control.BaseParamAdapter;
import adc.control.TxPowerAdapter;

import app.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CC2640 R2 参数列表的适配器。
 */
public class ParamAdapter extends BaseParamAdapter {

    /**
     * Holds the last values decoded from device replies; getView reads its fields to fill each
     * row, so a reply only shows after notifyDataSetChanged.
     */
    private Cc2640Params paramStore;
    /**
     * Row indexes drawn disabled in getView; they are matched with contains against the boxed row
     * position.
     */
    private List lockedPositions = new ArrayList(); //锁定项目。
    private int editPosition = -1;
    /**
     * Index into paramTypes of the parameter whose reply is awaited; -1 means nothing is
     * outstanding, and onDataReceived drops any data in that state.
     */
    private int selectedPosition = -1;

    //对应于控制界面的显示顺序
    private final ConfigParam[] paramTypes = new ConfigParam[]{
            ConfigParam.cc2640_r2_baud_rate, ConfigParam.tx_power, ConfigParam.rx_gain, ConfigParam.trans_speed, ConfigParam.ble_name,
            ConfigParam.adv_interval, ConfigParam.conn_interval, ConfigParam.slave_latency, ConfigParam.conn_timeout, ConfigParam.para_update_timeout,
            ConfigParam.adv_mfr_spc
    };

    //参数的描述名称在 R.array.params_cc2640_r2 内
    private final String[] paramNames;

    /**
     * Creates the store, locks the slave_latency row on multi-connection firmware, and builds
     * paramNames so that each index lines up with paramTypes.
     */
    public ParamAdapter(ControlActivity activity) {
        super(activity, 0);

        paramStore = new Cc2640Params(activity);

        //多连接固件中，slave_latency 不可修改。
        boolean multipleConnection = isMultipleConnection();
        // Index 7 in paramTypes is slave_latency.
        if (multipleConnection) lockedPositions.add(7);

        //参数名称和类型不直接对应。
        paramNames = new String[paramTypes.length];
        String[] names = activity.getResources().getStringArray(R.array.params_cc2640_r2);
        // The resource array has one entry more than paramTypes and its entry 5 is skipped: names
        // 0–4 go to rows 0–4 and names 6–11 go to rows 5–10, so the array needs at least 12
        // entries or arraycopy throws.
        System.arraycopy(names, 0, paramNames, 0, 5);
        System.arraycopy(names, 6, paramNames, 5, 6);
    }

    /**
     * 根据型号字符串解析出的版本号判断是否为多连接固件。
     *
     * @return 版本号大于 1 时为 true
     */
    private boolean isMultipleConnection() {
        // Reads the saved model-number string, which defaults to empty, and takes the minor
        // revision that FwRevisionInfo parses from it.
        String productId = PrefsUtils.getPrefString(activity, "model_number_string", "");
        int version = FwRevisionInfo.parseRevisionMinor(productId);
        LogUtils.logInfo(".cc2640r2.adapter.CC2640R2ParamsAdapter", "isMultipleConnection() - " + productId + " -> " + version);
        // A minor revision of 2 or more counts as multi-connection firmware, and 1 or less does
        // not.
        return version > 1;
    }

    @Override
    protected void onDataReceived(byte[] data) {
        // With no selected row there is no type to decode against, so the reply is dropped.
        if (selectedPosition == -1) return;
        paramStore.handleResponse(paramTypes[selectedPosition], data, paramNames[selectedPosition]);
        notifyDataSetChanged();

        // In auto-advance mode each reply triggers the read of the next row; with 11 rows, a reply
        // for row 10 ends the run through finishSequence instead.
        if (autoAdvance) {
            if (selectedPosition < paramTypes.length - 1)
                selectPosition(++selectedPosition);
            else {
                // The selection is cleared before finishSequence, so any reply that arrives
                // afterward is ignored by the check at the top.
                selectedPosition = -1;
                finishSequence();
            }
        } else {
            selectedPosition = -1;
        }
    }

    @Override
    protected void selectPosition(int position) {
        // The selection is set before the read is sent, so onDataReceived decodes the reply as
        // this row's type.
        selectedPosition = position;
        commandSender.readParam(paramTypes[position]);
    }

    @Override
    public int getCount() {
        return paramTypes.length;
    }

    @Override
    public Object getItem(int position) {
        return paramTypes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView and its tagged holder when given, otherwise inflates a row and tags a new
     * holder, then sets up the controls for this position's parameter type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;
        ViewHolder holder = null;

        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.cc2640_r2_text_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        final ViewHolder positionHolder = holder;
        // A recycled view may still carry the hex watcher from the adv_mfr_spc row. It is detached
        // here so it doesn't act on another row's text, and only the adv_mfr_spc case attaches a
        // new one.
        if (holder.hexWatcher != null) {
            holder.input.removeTextChangedListener(holder.hexWatcher);
            holder.hexWatcher = null;
        }
        // These defaults describe a plain text row; each case below overrides only what differs.
        boolean showEdit = true;
        boolean showSpinner = true;
        int selection = 0;
        BaseAdapter adapter = null;

        String hint = "";
        String editation = "";
        int maxLength = 20;
        int inputType = InputType.TYPE_CLASS_TEXT;
        holder.label.setText(paramNames[position]);

        // Spinner types take their selected index from the store, while text types set the initial
        // text, hint, length limit and input type.
        switch (paramTypes[position]) {
            case cc2640_r2_baud_rate:
                showEdit = false;
                selection = paramStore.baudIndex;
                String[] baudrates = activity.getResources().getStringArray(R.array.cc2640_r2_baudrate);
                adapter = new ArrayAdapter<>(activity, 2131492983, baudrates);
                break;

            case tx_power:
                showEdit = false;
                selection = paramStore.txPower;
                adapter = new TxPowerAdapter(activity, DeviceModel.CC2640_R2);
                break;

            case rx_gain:
                showEdit = false;
                selection = paramStore.rxGain;
                String[] rxGainOptions = activity.getResources().getStringArray(R.array.cc2640_r2_rx_gain);
                adapter = new ArrayAdapter<>(activity, 2131492983, rxGainOptions);
                break;

            case trans_speed:
                showEdit = false;
                selection = paramStore.transSpeed;
                String[] transSpeeds = activity.getResources().getStringArray(R.array.cc2640_r2_transparent);
                adapter = new ArrayAdapter<>(activity, 2131492983, transSpeeds);
                break;

            case ble_name:
                editation = paramStore.bleName;
                showSpinner = false;
                maxLength = 18;
                break;

            case password:
                editation = paramStore.password;
                showSpinner = false;
                maxLength = 6;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;

            case adv_interval:
                editation = String.valueOf(paramStore.advInterval);
                hint = activity.getString(R.string.hint_cc2640_r2_time_interval);
                showSpinner = false;
                maxLength = 5;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;

            case conn_interval:
                editation = String.valueOf(paramStore.connInterval);
                hint = activity.getString(R.string.hint_cc2640_r2_time_interval_2);
                showSpinner = false;
                maxLength = 4;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;

            case slave_latency:
                editation = String.valueOf(paramStore.slaveLatency);
                hint = activity.getString(R.string.hint_cc2640_r2_time_interval_3);
                showSpinner = false;
                maxLength = 1;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;

            case conn_timeout:
                editation = String.valueOf(paramStore.connTimeout);
                hint = activity.getString(R.string.hint_cc2640_r2_time_interval_4);
                showSpinner = false;
                maxLength = 4;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;

            case para_update_timeout:
                editation = String.valueOf(paramStore.paraUpdateTimeout);
                hint = activity.getString(R.string.hint_cc2640_r2_time_interval_5);
                showSpinner = false;
                maxLength = 2;
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;

            case adv_mfr_spc:
                editation = paramStore.advMfrData;
                hint = activity.getString(R.string.hint_cc2640_r2_adv_mfr_data_spc);
                showSpinner = false;
                maxLength = 44;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                // The watcher is kept in the holder so that the next bind of this view can detach
                // it.
                holder.hexWatcher = new HexInputWatcher(null, null, 0, maxLength, null);
                holder.input.addTextChangedListener(holder.hexWatcher);
                break;
        }

        holder.input.setVisibility(showEdit ? View.VISIBLE : View.GONE);
        holder.spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        // Rows 0–3 (baud rate, tx power, rx gain, trans speed) are the spinner rows. A stored
        // index outside the adapter's range leaves the spinner's current selection unchanged.
        if (position < 4) {
            holder.spinner.setAdapter(adapter);
            if (adapter != null && selection >= 0 && selection < adapter.getCount()) {
                holder.spinner.setSelection(selection);
            }
        } else {
            // The filter, input type and text are set again on every bind, because a recycled view
            // may come from a row with a different limit.
            holder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            holder.input.setInputType(inputType);
            holder.input.setText(editation);
            holder.input.setHint(hint);
        }

        // Listeners are rebuilt on every bind so they capture this position. Selecting is ignored
        // while auto-advance runs or the sender is busy.
        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!autoAdvance && !commandSender.isBusy()) selectPosition(position);
            }
        });

        holder.writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commandSender.isBusy()) {
                    return;
                }
                saveParam(ParamAdapter.this, positionHolder, position);
            }
        });

        // Locked rows keep their select button active, since applyEnabled leaves it alone, so they
        // can still be read but not written.
        holder.applyEnabled(!lockedPositions.contains(position));
        return view;
    }

    static void saveParam(ParamAdapter adapter, ViewHolder holder, int position) {
        adapter.writeParam(holder, position);
    }

    /**
     * Text rows (position above 3) must have non-empty trimmed text. Spinner rows encode the
     * selected index. Numeric fields are range-checked, then formatted as zero-padded hex for
     * HexUtil.hexToBytes. On any failed check a toast is shown and nothing is sent.
     */
    private void writeParam(ViewHolder holder, int position) {
        String editation = "";
        if (position > 3) {
            editation = holder.input.getText().toString().trim();
            if (editation.equals("")) {
                ToastUtils.showToastResId(activity, R.string.error_cc2640_r2_param_required);
                return;
            }
        }

        byte[] data = null;
        Integer passwordValue = 0;
        ConfigParam type = paramTypes[position];
        switch (type) {
            case cc2640_r2_baud_rate:
                // The baud index goes through paramStore.buildBaudCommand rather than being sent
                // raw.
                int index = holder.spinner.getSelectedItemPosition();
                data = paramStore.buildBaudCommand(index);
                break;

            case tx_power:
                // Tx power, rx gain and trans speed each send the spinner index as a single byte.
                data = new byte[]{(byte) holder.spinner.getSelectedItemPosition()};
                break;

            case rx_gain:
                index = holder.spinner.getSelectedItemPosition();
                data = new byte[]{(byte) index};
                break;

            case trans_speed:
                index = holder.spinner.getSelectedItemPosition();
                data = new byte[]{(byte) index};
                break;

            case ble_name:
                // Uses the platform default charset.
                data = editation.getBytes();
                break;

            case password:
                // Needs six characters; the value is written as eight hex digits, for example
                // 123456 becomes "0001e240".
                if (editation.length() < 6) {
                    ToastUtils.showToastResId(activity, R.string.error_cc2640_r2_ble_password);
                    return;
                } else {
                    passwordValue = Integer.valueOf(editation);
                    data = HexUtil.hexToBytes(String.format("%08x", passwordValue));
                }
                break;

            case adv_interval:
                int r = Integer.valueOf(editation);
                // Accepts 32 to 24000 inclusive; for example 160 is formatted as "00a0".
                if (r < 32 || r > 24000) {
                    ToastUtils.showToastResId(activity, R.string.error_cc2640_r2_ble_adv_interval);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(editation)));
                break;

            case conn_interval:
                r = Integer.valueOf(editation);
                // Accepts 16 to 3200 inclusive; for example 3200 becomes "0c80".
                if (r < 16 || r > 3200) {
                    ToastUtils.showToastResId(activity, R.string.error_cc2640_r2_conn_interval);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(editation)));
                break;

            case slave_latency:
                r = Integer.valueOf(editation);
                // Accepts 0 to 4, still sent as a four-digit hex field, for example "0004".
                if (r > 4 || r < 0) {
                    ToastUtils.showToastResId(activity, R.string.error_cc2640_r2_slave_latency);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(editation)));
                break;

            case conn_timeout:
                r = Integer.valueOf(editation);
                // Accepts 10 to 1000 inclusive; for example 1000 becomes "03e8".
                if (r > 1000 || r < 10) {
                    ToastUtils.showToastResId(activity, R.string.error_cc2640_r2_conn_timeout);
                    return;
                }
                data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(editation)));
                break;

            case para_update_timeout:
                r = Integer.valueOf(editation);
                // Accepts 0 to 20 and is sent as one raw byte, unlike the other numeric fields.
                if (r > 20 || r < 0) {
                    ToastUtils.showToastResId(activity, R.string.error_cc2640_r2_conn_para_update_timeout);
                    return;
                }
                data = new byte[]{(byte) r};
                break;

            case adv_mfr_spc:
                //最多发送 20 字节
                data = HexUtil.textToBytes(editation);
                // Anything past the first 20 bytes is dropped.
                if (data.length > 20) {
                    data = Arrays.copyOfRange(data, 0, 20);
                }
                break;
        }

        // The row becomes selected only if the sender accepts the write, so the device reply is
        // decoded for this row. Focus is cleared either way.
        if (commandSender.writeParam(type, data)) {
            selectedPosition = position;
            ToastUtils.showToastResId(activity, R.string.hint_cc2640_r2_set_param_sending);
        }
        holder.input.clearFocus();
    }

    /**
     * 列表项视图的缓存。
     */
    private static class ViewHolder {
        TextView label, selectButton, writeButton;
        EditText input;
        Spinner spinner;
        /**
         * The watcher currently attached to input, or null.
         */
        HexInputWatcher hexWatcher;
        LinearLayout container;
        Drawable disabledIcon, enabledIcon;

        ViewHolder(View view) {
            // Both arrow drawables are bounded to a square 32 dp on a side.
            int emptyIconSize = DisplayUtils.dipToPx(view.getContext(), 32.0F);
            Resources resources = view.getResources();
            enabledIcon = resources.getDrawable(R.drawable.ic_arrow_right_24dp);
            disabledIcon = resources.getDrawable(R.drawable.ic_arrow_right_24dp_gray);
            enabledIcon.setBounds(0, 0, emptyIconSize, emptyIconSize);
            disabledIcon.setBounds(0, 0, emptyIconSize, emptyIconSize);

            label = view.findViewById(R.id.labelMtl);
            input = view.findViewById(R.id.input);
            spinner = view.findViewById(R.id.spinner);
            container = view.findViewById(R.id.container);
            selectButton = view.findViewById(R.id.gotoBt);
            writeButton = view.findViewById(R.id.applyBt);
        }

        /**
         * Disables the label, spinner, input and apply button together and greys the label text;
         * the select button is not touched.
         */
        void applyEnabled(boolean enabled) {
            label.setEnabled(enabled);
            spinner.setEnabled(enabled);
            input.setEnabled(enabled);
            writeButton.setEnabled(enabled);

            if (enabled) label.setTextColor(Color.parseColor("#ff000000"));
            else label.setTextColor(Color.parseColor("#ffaaaaaa"));
        }
    }
}
