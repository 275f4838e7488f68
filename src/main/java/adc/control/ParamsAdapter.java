/*
 * Drives a list of device configuration rows. Each row shows one parameter, a read button that
 * requests its current value, an editor (a spinner for the first four rows, a text box for the
 * rest) and a send button that encodes and writes a new value through the inherited commandSender.
 * Replies arrive in onDataReceived, which uses the field selected to tell which row they belong
 * to. It decodes the bytes into the DeviceStatus cache and redraws the list, and getView then
 * rebuilds each row from that cache. A reply that passes ChipCodeMapper.isAllOnes marks the
 * pending row as confirmed, which disables it on the next redraw, and while the inherited
 * autoAdvance flag is set each reply triggers the read of the next row.
 */
package adc.control;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import app.ble.model.DeviceStatus;
import app.ble.util.ChipCodeMapper;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.update.DataUtils;
import app.update.HexInputWatcher;
import app.util.DisplayUtils;
import app.util.ToastUtils;
import ble.DeviceModel;
import ble2.ConfigParam;
import app.util.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 接口参数设置适配器，每项设置由读取按钮、设置值、下发按钮三部分组成。
 */
class ParamsAdapter extends BaseParamAdapter {
    /**
     * Static, so every instance shares it; the constructor clears it and onDataReceived sets it
     * when a reply passes isAllOnes.
     */
    static boolean dataReceived;
    /**
     * Row labels from a string array resource; getCount uses its length and a row position indexes
     * both this array and paramKeys, so the two have to keep the same order and length.
     */
    private final String[] paramNames;
    /**
     * Parameter behind each row position. Indexes 0 to 3 are edited with a spinner and the rest
     * with a text box; getView and the send handler test position < 4 and position > 3 for this,
     * so reordering entries breaks that split.
     */
    private final ConfigParam[] paramKeys = new ConfigParam[]{
            ConfigParam.baud_rate,
            ConfigParam.tx_power,
            ConfigParam.rx_gain,
            ConfigParam.trans_speed,
            ConfigParam.ble_name,
            ConfigParam.password,
            ConfigParam.adv_interval,
            ConfigParam.conn_interval,
            ConfigParam.slave_latency,
            ConfigParam.conn_timeout,
            ConfigParam.para_update_timeout,
            ConfigParam.adv_mfr_spc
    };
    /**
     * Holds the most recently read value of each parameter, written by onDataReceived and read by
     * getView; the DeviceStatus setter and getter used for a parameter are fixed by those two
     * switch statements and have to match.
     */
    private DeviceStatus settings;
    private final DeviceModel chipType;
    /**
     * Read once from preferences with a default of 0; it decides which baud rate list and which
     * code mapping are used.
     */
    private final int firmwareRevision;
    /**
     * Row whose reply is awaited, or -1 when none is; set by selectPosition and by a successful
     * send.
     */
    private int selected = -1;
    /**
     * Positions whose reply passed isAllOnes; getView draws these rows disabled, and a position is
     * added at most once.
     */
    private List confirmedIndexes = new ArrayList();

    /**
     * Starts with an empty cache and a cleared dataReceived flag, and reads the firmware revision
     * that the baud rate branches depend on.
     */
    ParamsAdapter(ControlActivity controlActivity, DeviceModel chipType) {
        super(controlActivity, 0);
        paramNames = controlActivity.getResources().getStringArray(R.array.ArgumentsItem);
        settings = new DeviceStatus();
        this.chipType = chipType;
        dataReceived = false;
        firmwareRevision = PrefsUtils.getPrefInt(activity, "firmware_revision_int", 0);
        // Two-digit revisions get one digit after the dot, larger ones the remainder of 100: 23
        // gives V2.3, 123 gives V1.23 and 105 gives V1.5.
        int divisor = firmwareRevision >= 100 ? 100 : 10;
        String version = String.format(Locale.getDefault(), "V%d.%d", firmwareRevision / divisor, firmwareRevision % divisor);
        LogUtils.logError("InterfaceArgumentsAdapter", "模组型号：" + chipType + "，底层版本：" + version);
    }

    /**
     * For the CC2640 model, and for other models above revision 23, the raw code is turned into a
     * list index with ChipCodeMapper.toIndex; at revision 23 or lower the cached code is the index
     * itself. getView and the baud rate send case repeat these three branches, and all of them
     * have to stay aligned.
     */
    private String getBaudRateName(int value) {
        String[] array;
        int position;
        if (chipType == DeviceModel.CC2640) {
            position = ChipCodeMapper.toIndex(chipType, value);
            array = activity.getResources().getStringArray(R.array.InterfaceModComBaudRateItems);
        } else {
            if (firmwareRevision <= 23) {
                // Reads the cache instead of value; onDataReceived stores the same byte with
                // setCode just before calling here, so the two agree.
                position = settings.getCode();
                array = activity.getResources().getStringArray(R.array.InterfaceUARTBaudRateItems);
            } else {
                position = ChipCodeMapper.toIndex(chipType, value);
                array = activity.getResources().getStringArray(R.array.InterfaceModHwBaudRateItems);
            }
        }
        // No range check is made here: the position has to be a valid index into the chosen array.
        return array[position];
    }

    /**
     * The reply byte is used directly as the index, so it has to lie within the resource list.
     */
    private String getTransSpeedName(int value) {
        return activity.getResources().getStringArray(R.array.InterfaceSettingTransSpeedItems)[value];
    }

    private String getRxGainName(int value) {
        return activity.getResources().getStringArray(R.array.InterfaceSettingRxGainItems)[value];
    }

    /**
     * Only the CC2640 model has its own list; every other model falls through to the default list.
     */
    private String getTxPowerName(int value) {
        int resId;
        switch (chipType) {
            case CC2640:
                resId = R.array.InterfaceSettingTxPowerCc2640Items;
                break;
            default:
                resId = R.array.InterfaceSettingTxPowerCc2541Items;
                break;
        }
        return activity.getResources().getStringArray(resId)[value];
    }

    /**
     * 设置行的可用性
     *
     * @param viewHolder 视图托管对象
     * @param enable     是否可用
     */
    private void setRowEnabled(ViewHolder viewHolder, boolean enable) {
        // 名称和设置框可用性，只留读取按钮
        viewHolder.nameView.setEnabled(enable);
        viewHolder.valueSpinner.setEnabled(enable);
        viewHolder.valueInput.setEnabled(enable);
        viewHolder.sendButton.setEnabled(enable);
        // Text colour also shows the state: opaque black when enabled, light grey (#ffaaaaaa) when
        // disabled.
        if (enable) {
            viewHolder.nameView.setTextColor(Color.parseColor("#ff000000"));
        } else {
            viewHolder.nameView.setTextColor(Color.parseColor("#ffaaaaaa"));
        }
    }

    private void showMessage(String message) {
        // Decoded values are handed to the activity's logToFile rather than shown in a toast.
        activity.logToFile(message);
    }

    @Override
    protected void onDataReceived(byte[] data) {
        // A reply with no pending row, for instance one that arrives after a single read has
        // finished, is dropped.
        if (selected == -1) {
            return;
        }
        // Such a reply counts as a confirmation, not a value: the cache stays as it is and the row
        // is recorded so getView disables it.
        if (ChipCodeMapper.isAllOnes(data)) {
            dataReceived = true;
            if (!confirmedIndexes.contains(selected)) confirmedIndexes.add(selected);
        } else {
            // The pending row's parameter decides how the bytes are decoded and which cache field
            // receives them.
            switch (paramKeys[selected]) {
                case baud_rate: {
                    // 波特率
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "波特率：" + data[0]);
                    // Only the first byte is used; it is cached before getBaudRateName runs,
                    // because that method's old-firmware branch reads it back.
                    settings.setCode(data[0]);
                    showMessage(paramNames[selected] + ": " + getBaudRateName(data[0]));
                    break;
                }

                case tx_power: {
                    // TX功率
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "TX功率：" + data[0]);
                    settings.setChannel(data[0]);
                    // The first byte indexes the TX power list chosen by chip model.
                    showMessage(paramNames[selected] + ": " + getTxPowerName(data[0]));
                    break;
                }

                case rx_gain: {
                    // RX增益
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "RX增益：" + data[0]);
                    settings.setSize(data[0]);
                    showMessage(paramNames[selected] + ": " + getRxGainName(data[0]));
                    break;
                }

                case trans_speed: {
                    // 传输速度
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "传输速度：" + data[0]);
                    settings.setIndex(data[0]);
                    showMessage(paramNames[selected] + ": " + getTransSpeedName(data[0]));
                    break;
                }

                case ble_name: {
                    // 模组名称
                    try {
                        // String.trim also strips NUL padding and control characters at both ends,
                        // since it removes every character up to the space.
                        String name = new String(data, "UTF-8").trim();
                        LogUtils.logDebug("InterfaceArgumentsAdapter", "模组名称：" + name);
                        settings.setText(name);
                        showMessage(paramNames[selected] + ": " + name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case password: {
                    // 连接密码
                    Integer password = Integer.valueOf(String.format("%02x%02x%02x", data[2], data[1], data[0]), 16);
                    // Zero padding keeps six digits, so 42 is shown as 000042, matching the
                    // six-digit text box.
                    String value = String.format(Locale.getDefault(), "%06d", password);
                    settings.setLabel(value);
                    showMessage(paramNames[selected] + ": " + value);
                    break;
                }

                case adv_interval: {
                    // 广播间隔
                    int value = Integer.valueOf(String.format("%02x%02x", data[1], data[0]), 16);
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "广播间隔：" + value);
                    settings.setStatus(value);
                    showMessage(paramNames[selected] + ": " + DataUtils.formatNumber(value * 0.625, 3) + "ms");
                    break;
                }

                case conn_interval: {
                    // 连接间隔 1.25ms
                    int value = Integer.valueOf(String.format("%02x%02x", data[1], data[0]), 16);
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "连接间隔：" + value);
                    settings.setLimit(value);
                    showMessage(paramNames[selected] + ": " + DataUtils.formatNumber(value * 1.25, 2) + "ms");
                    break;
                }

                case slave_latency: {
                    // 从机延迟
                    int value = Integer.valueOf(String.format("%02x%02x", data[1], data[0]), 16);
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "从机延迟：" + value);
                    settings.setOffset(value);
                    showMessage(paramNames[selected] + ": " + value);
                    break;
                }

                case conn_timeout: {
                    // 连接超时（10ms的整倍数）
                    int value = Integer.valueOf(String.format("%02x%02x", data[1], data[0]), 16);
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "连接超时：" + value);
                    settings.setCount(value);
                    showMessage(paramNames[selected] + ": " + value * 10 + "ms");
                    break;
                }

                case para_update_timeout: {
                    // 更新延时
                    int value = data[0] & 0xff;
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "更新延时：" + value);
                    settings.setMode(value);
                    showMessage(paramNames[selected] + ": " + value + "s");
                    break;
                }

                case adv_mfr_spc: {
                    // 广播数据
                    StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte b : data) {
                        if (b != 0) stringBuilder.append((char) b);
                    }
                    LogUtils.logDebug("InterfaceArgumentsAdapter", "广播数据：" + stringBuilder.toString());
                    settings.setDescription(stringBuilder.toString().trim());
                    showMessage(paramNames[selected] + ": " + HexUtil.bytesToHex(data));
                    break;
                }

            }
        }
        // Redraws the rows so new cache values and newly confirmed, disabled rows appear.
        notifyDataSetChanged();
        // During a read-all run, each reply triggers the read of the next row, and after the last
        // row finishSequence runs. Outside a run, selected goes back to -1 so that later stray replies
        // are ignored.
        if (autoAdvance) {
            if (selected < paramKeys.length - 1) {
                // The pre-increment moves selected to the next row, and selectPosition stores it
                // again before sending that row's read.
                selectPosition(++selected);
            } else {
                selected = -1;
                finishSequence();
            }
        } else {
            selected = -1;
        }
    }

    @Override
    protected void selectPosition(int position) {
        // selected has to be set before the read goes out, because the reply later reaches
        // onDataReceived and is matched to this row.
        selected = position;
        commandSender.readParam(paramKeys[position]);
    }

    @Override
    public int getCount() {
        return paramNames.length;
    }

    @Override
    public Object getItem(int position) {
        return paramNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 填充数据，每项设置由读取按钮、设置值、下发按钮三部分组成。
     *
     * @param position 行位置
     * @param view     复用的视图
     * @return 返回已设置好的视图对象
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Views are recycled with their holder in the tag, so everything set below has to be reset
        // for each position; a recycled view still carries the previous row's listeners, filters,
        // input type and text.
        final ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_para_list, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setRowEnabled(viewHolder, !confirmedIndexes.contains(position));
        viewHolder.nameView.setText(paramNames[position]);
        String text = "";
        String hint = "";
        // Defaults for text-box rows: empty text and hint, at most 20 characters, digits only, and
        // the text box visible.
        int length = 20;
        BaseAdapter adapter = null;
        int inputType = InputType.TYPE_CLASS_NUMBER;
        int itemVisibility = View.VISIBLE;
        int spinnerSelection = 0;
        // Both listeners are removed before rebinding; otherwise a recycled tx power listener or
        // hex watcher would stay on a row for another parameter and react to the selection or text
        // set below.
        viewHolder.valueSpinner.setOnItemSelectedListener(null);
        if (viewHolder.hexWatcher != null) {
            viewHolder.valueInput.removeTextChangedListener(viewHolder.hexWatcher);
            viewHolder.hexWatcher = null;
        }
        switch (paramKeys[position]) {
            case baud_rate: {
                String[] array;
                if (chipType == DeviceModel.CC2640) {
                    array = activity.getResources().getStringArray(R.array.InterfaceModComBaudRateItems);
                    adapter = new ArrayAdapter<>(activity, R.layout.app_domain_spinner_item, array);
                    // Same mapping as in getBaudRateName: the cached code becomes a list index.
                    spinnerSelection = ChipCodeMapper.toIndex(chipType, settings.getCode());
                } else {
                    if (firmwareRevision <= 23) {
                        array = activity.getResources().getStringArray(R.array.InterfaceUARTBaudRateItems);
                        spinnerSelection = settings.getCode();
                    } else {
                        array = activity.getResources().getStringArray(R.array.InterfaceModHwBaudRateItems);
                        spinnerSelection = ChipCodeMapper.toIndex(chipType, settings.getCode());
                    }
                    adapter = new ArrayAdapter<>(activity, R.layout.app_domain_spinner_item, array);
                }
                // GONE here means the spinner is shown in place of the text box; see the
                // visibility lines after the switch.
                itemVisibility = View.GONE;
                break;
            }

            case tx_power: {
                adapter = new TxPowerAdapter(activity, chipType);
                spinnerSelection = settings.getChannel();
                itemVisibility = View.GONE;
                final ViewHolder tempVh = viewHolder;
                // Also fires when setSelection runs further down with the cached index.
                tempVh.valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
                        // On the CC2541 model, picking index 3 snaps the spinner back to the
                        // cached channel, so that index is never left selected.
                        if (chipType == DeviceModel.CC2541 && itemPosition == 3) {
                            // CC2541的TX功率不接受第四个值
                            viewHolder.valueSpinner.setSelection(settings.getChannel());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;
            }

            case rx_gain: {
                adapter = new ArrayAdapter<>(activity, R.layout.app_domain_spinner_item, activity.getResources().getStringArray(R.array.InterfaceSettingRxGainItems));
                spinnerSelection = settings.getSize();
                itemVisibility = View.GONE;
                break;
            }

            case trans_speed: {
                adapter = new ArrayAdapter<>(activity, R.layout.app_domain_spinner_item, activity.getResources().getStringArray(R.array.InterfaceSettingTransSpeedItems));
                spinnerSelection = settings.getIndex();
                itemVisibility = View.GONE;
                break;
            }

            case ble_name: {
                // 模组名称
                text = settings.getText();
                length = 20;
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
            }

            case password: {
                // 连接密码
                text = settings.getLabel();
                hint = "";
                // A six-character limit, matching the six-digit check on send.
                length = 6;
                break;
            }

            case adv_interval: {
                // 广播间隔
                text = String.valueOf(settings.getStatus());
                hint = activity.getString(R.string.InterfaceTargetBiasVoltageHint);
                length = 5;
                break;
            }

            case conn_interval: {
                // 连接间隔 1.25ms
                text = String.valueOf(settings.getLimit());
                hint = activity.getString(R.string.InterfaceTargetCurrentLimitHint);
                length = 4;
                break;
            }

            case slave_latency: {
                // 从机延迟
                text = String.valueOf(settings.getOffset());
                hint = activity.getString(R.string.InterfaceTargetSamplingInterval);
                // One digit, matching the 0 to 4 check on send.
                length = 1;
                break;
            }

            case conn_timeout: {
                // 连接超时（10ms的整倍数）
                text = String.valueOf(settings.getCount());
                hint = activity.getString(R.string.InterfaceVoltageCurrenSamplingPoints);
                length = 4;
                break;
            }

            case para_update_timeout: {
                // 更新延时
                text = String.valueOf(settings.getMode());
                hint = activity.getString(R.string.InterfaceOperationMode);
                length = 2;
                break;
            }

            case adv_mfr_spc: {
                // 广播数据
                text = settings.getDescription();
                hint = "";
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                // The watcher is stored in the holder so the next binding of this view can remove
                // it.
                viewHolder.hexWatcher = new HexInputWatcher(null, null, 1, 20, null);
                viewHolder.valueInput.addTextChangedListener(viewHolder.hexWatcher);
                break;
            }

            default:
                break;
        }
        viewHolder.valueInput.setVisibility(itemVisibility);
        // Exactly one editor is visible: the spinner when itemVisibility is GONE, otherwise the
        // text box.
        viewHolder.valueSpinner.setVisibility(View.GONE == itemVisibility ? View.VISIBLE : View.GONE);
        // Rows 0 to 3 get only the spinner set up; the others get only the text box.
        if (position < 4) {
            viewHolder.valueSpinner.setAdapter(adapter);
            // An index outside the list, or a missing adapter, leaves the spinner at the adapter's
            // default position.
            if (adapter != null && spinnerSelection >= 0 && spinnerSelection < adapter.getCount())
                viewHolder.valueSpinner.setSelection(spinnerSelection);
        } else {
            // Filter and input type come before setText, so the cached text passes through the
            // row's length limit.
            viewHolder.valueInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
            viewHolder.valueInput.setInputType(inputType);
            viewHolder.valueInput.setText(text);
            viewHolder.valueInput.setHint(hint);
        }
        viewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored during a read-all run so that selected is not overwritten while that run
                // advances row by row.
                if (!autoAdvance) selectPosition(position);
            }
        });
        // A fresh listener capturing this holder and position is set at every bind, so a recycled
        // view never sends for its old row.
        final ViewHolder boundHolder = viewHolder;
        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ConfigParam param = paramKeys[position];
                byte[] data = null;
                String text = "";
                // Text rows refuse empty input; spinner rows skip this and send the selected
                // index.
                if (position > 3) {
                    text = boundHolder.valueInput.getText().toString().trim();  // 读取输入框的字符串
                    if (text.equals("")) {
                        ToastUtils.showToastResId(activity, R.string.AppParamInputNotNull);
                        return;
                    }
                }
                switch (param) {
                    // The spinner index goes through ChipCodeMapper.toCode except on non-CC2640
                    // models at revision 23 or lower, where the index is the code itself; this is
                    // the reverse of the mapping used when reading.
                    case baud_rate: {
                        // 波特率
                        data = new byte[]{(byte) (
                                chipType == DeviceModel.CC2640 ?
                                        ChipCodeMapper.toCode(chipType, boundHolder.valueSpinner.getSelectedItemPosition()) :
                                        firmwareRevision <= 23 ?
                                                boundHolder.valueSpinner.getSelectedItemPosition() :
                                                ChipCodeMapper.toCode(chipType, boundHolder.valueSpinner.getSelectedItemPosition()))};
                        break;
                    }

                    // This and the next two spinner rows send the selected index as a single byte.
                    case tx_power: {
                        // TX功率
                        data = new byte[]{(byte) boundHolder.valueSpinner.getSelectedItemPosition()};
                        break;
                    }

                    case rx_gain: {
                        // RX增益
                        data = new byte[]{(byte) boundHolder.valueSpinner.getSelectedItemPosition()};
                        break;
                    }

                    case trans_speed: {
                        // 传输速度
                        data = new byte[]{(byte) boundHolder.valueSpinner.getSelectedItemPosition()};
                        break;
                    }

                    // The name is encoded with the platform default charset, while replies are
                    // decoded as UTF-8.
                    case ble_name: {
                        // 模组名称
                        data = text.getBytes();
                        break;
                    }

                    // The length filter caps input at six digits and this check requires six, so
                    // only 000000 to 999999 pass.
                    case password: {
                        // 连接密码
                        if (text.length() < 6) {
                            ToastUtils.showToastResId(activity, R.string.InterfaceSetTargetHint);
                            return;
                        }
                        // Example: 123456 is formatted as "0001e240" and passed to
                        // HexUtil.hexToBytes.
                        Integer value = Integer.valueOf(text);
                        data = HexUtil.hexToBytes(String.format("%08x", value));
                        break;
                    }

                    case adv_interval: {
                        // 广播间隔
                        int value = Integer.valueOf(text);
                        // 0x20 to 0x5DC0 is 32 to 24000 counts, which at 0.625 ms per count is 20
                        // ms to 15000 ms.
                        if (value < 0x20 || value > 0x5DC0) {
                            ToastUtils.showToastResId(activity, R.string.Gap_Adv_Interval_Fail_Tip);
                            return;
                        }
                        // Four hex digits, so 1600 becomes "0640" before conversion.
                        data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                        break;
                    }

                    case conn_interval: {
                        // 连接间隔 1.25ms
                        int value = Integer.valueOf(text);
                        // 0x10 to 0xC80 is 16 to 3200 counts, which at 1.25 ms per count is 20 ms
                        // to 4000 ms.
                        if (value < 0x10 || value > 0xC80) {
                            ToastUtils.showToastResId(activity, R.string.Gap_Conn_Interval_Fail_Tip);
                            return;
                        }
                        data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                        break;
                    }

                    case slave_latency: {
                        // 从机延迟
                        int value = Integer.valueOf(text);
                        // Accepts 0 to 4 only, sent as four hex digits.
                        if (value > 0x4 || value < 0) {
                            ToastUtils.showToastResId(activity, R.string.Gap_Slave_Latency_Fail_Tip);
                            return;
                        }
                        data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                        break;
                    }

                    case conn_timeout: {
                        // 连接超时（10ms的整倍数）
                        int value = Integer.valueOf(text);
                        if (value > 0x3E8 || value < 0x0A) { // 100~10000ms
                            ToastUtils.showToastResId(activity, R.string.Gap_Conn_TO_Fail_Tip);
                            return;
                        } else {
                            data = HexUtil.hexToBytes(String.format("%04x", Integer.valueOf(text)));
                        }
                        break;
                    }

                    case para_update_timeout: {
                        // 更新延时
                        int value = Integer.valueOf(text);
                        // Accepts 0 to 20 seconds, sent as one byte.
                        if (value > 20 || value < 0) {
                            ToastUtils.showToastResId(activity, R.string.Gap_Para_Update_Fail_Tip);
                            return;
                        } else {
                            data = new byte[]{(byte) value};
                        }
                        break;
                    }

                    case adv_mfr_spc: {
                        // 广播数据
                        data = HexUtil.textToBytes(text);
                        break;
                    }

                }
                // selected is set only when writeParam reports success, so the device's reply is
                // matched to this row; otherwise no row is pending and no toast is shown.
                if (commandSender.writeParam(param, data)) {
                    selected = position;
                    ToastUtils.showToastResId(activity, R.string.InterfaceCommandIssuedSuccessMsg);
                }
                // Runs whether or not the write was issued.
                boundHolder.valueInput.clearFocus();
            }
        });

        return view;
    }

    /**
     * Child views of one row, plus the hex watcher attached to its text box, if any, so getView
     * can find and reset them on reuse.
     */
    private static class ViewHolder {
        LinearLayout container;
        TextView nameView;
        EditText valueInput;
        TextView selectButton;
        TextView sendButton;
        Spinner valueSpinner;
        Drawable iconOn;
        Drawable iconOff;
        HexInputWatcher hexWatcher;

        ViewHolder(View view) {
            // The icon size is given in dp and converted to pixels for the screen density.
            int iconSize = DisplayUtils.dipToPx(view.getContext(), 32.0F);
            iconOn = view.getResources().getDrawable(R.drawable.ic_alarm_on);
            iconOff = view.getResources().getDrawable(R.drawable.ic_alarm_off);
            // Both icons get explicit square bounds of that size.
            iconOn.setBounds(0, 0, iconSize, iconSize);
            iconOff.setBounds(0, 0, iconSize, iconSize);
            nameView = view.findViewById(R.id.tv_parameter_name);
            valueInput = view.findViewById(R.id.et_interface_set);
            valueSpinner = view.findViewById(R.id.sp_parameter_settings);
            container = view.findViewById(R.id.ll_interface_header);
            selectButton = view.findViewById(R.id.tv_interface_read);
            sendButton = view.findViewById(R.id.tv_interface_send);
        }

    }

}
