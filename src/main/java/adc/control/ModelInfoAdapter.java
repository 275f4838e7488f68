/*
 * Shows device information rows (firmware version, address, setup word, and for some models
 * battery level and UTC time) that are read from the device one at a time and listed on screen.
 * The constructor picks the row set from the chip model and, for models outside the fixed group,
 * from ParamsAdapter.dataReceived; it also looks up a firmware record for the stored model number
 * string. selectPosition requests the row at currentIndex, and onDataReceived formats the reply
 * into that row. When autoAdvance is set, onDataReceived then reads the next row, or calls
 * finishSequence after the last. getView adds an update hint on the firmware row and a seven-tap
 * unlock on the setup row, which leads to a confirmation and then an 8-hex-digit write dialog.
 */
package adc.control;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.deviceinfo.DeviceInfoType;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import app.update.DataUtils;
import app.update.HexInputWatcher;
import app.update.UpdateChecker;
import app.util.ToastUtils;
import ble.DeviceModel;
import ble2.AppConfig;
import ble2.ConfigParam;
import app.util.HexUtil;
import com.telvitor.base_lib.widgets.TipTextView;
import com.telvitor.ble_datatrans.ui.ControlActivity;
import com.telvitor.ble_datatrans.ui.FirmwareUpdateDialog;
import com.telvitor.ble_datatrans.ui.LESetupActivity;
import dialog.CheckDialog;
import dialog.InputDialog;
import dialog.MessageDialog;

import java.util.Locale;

final class ModelInfoAdapter extends BaseParamAdapter {
    /**
     * Chip model from the caller; it decides the row set, which command reads the firmware row,
     * and how firmware and setup replies are decoded.
     */
    private final DeviceModel chipType;
    /**
     * Firmware record for the stored model number. getView checks it for null before using it, and
     * showModelDetails is reached only from the click listener set under that check.
     */
    private final FwRevisionInfo modelInfo;
    private final String tag = "ModelInfoAdapter";
    /**
     * Rows in display and read order; currentIndex from the base class indexes into this array, so
     * it must stay below items.length.
     */
    private final ModelInfoItem[] items;

    ModelInfoAdapter(final ControlActivity ctrlAct, final DeviceModel type) {
        super(ctrlAct, 1);
        chipType = type;
        // When no model number was stored, the lookup gets an empty string.
        final String s = PrefsUtils.getPrefString(ctrlAct, "model_number_string", "");
        final FirmwareVersionDb db = new FirmwareVersionDb(ctrlAct);
        modelInfo = db.query(s);
        // The database is closed right after the single lookup, so modelInfo is the only result
        // kept.
        db.close();
        // These seven models always get the three-row set, with no battery or time row.
        switch (chipType) {
            case CC2640_R2:
            case CC2640_R2L:
            case CC2340_R5:
            case PHY6202:
            case CC2642_R2:
            case CC2642_R1:
            case CC2651_R3:
                items = new ModelInfoItem[] {
                    new ModelInfoItem(ConfigParam.firmware_version, 2131820872),
                    new ModelInfoItem(ConfigParam.ble_address, 2131820868),
                    new ModelInfoItem(ConfigParam.setup, 2131820869)
                };
                break;

            default:
                // Other models drop battery and time when ParamsAdapter.dataReceived is set. The
                // flag is read only here, so a later change does not alter the rows of an existing
                // adapter.
                if (ParamsAdapter.dataReceived) {
                    items = new ModelInfoItem[] {
                        new ModelInfoItem(ConfigParam.firmware_version, 2131820872),
                        new ModelInfoItem(ConfigParam.ble_address, 2131820868),
                        new ModelInfoItem(ConfigParam.setup, 2131820869)
                    };
                } else {
                    // Five rows in order: firmware, battery, address, UTC time, setup.
                    items = new ModelInfoItem[] {
                        new ModelInfoItem(ConfigParam.firmware_version, 2131820872),
                        new ModelInfoItem(ConfigParam.battery_level, 2131820864),
                        new ModelInfoItem(ConfigParam.ble_address, 2131820868),
                        new ModelInfoItem(ConfigParam.utc_time, 2131820866),
                        new ModelInfoItem(ConfigParam.setup, 2131820869)
                    };
                }
                break;
        }
    }

    /**
     * These static bridges let anonymous listeners reach the private dialog methods of the adapter
     * passed in.
     */
    static void callShowSetupInput(final ModelInfoAdapter adapter) {
        adapter.showSetupInput();
    }

    static void callShowModelDetails(final ModelInfoAdapter adapter) {
        adapter.showModelDetails();
    }

    static void callShowUnlockConfirm(final ModelInfoAdapter adapter) {
        adapter.showUnlockConfirm();
    }

    /**
     * Asks for the setup word in hex. Only an input of exactly 8 characters is accepted: the
     * dialog closes, the text is turned into bytes and written as the setup param, and a timeout
     * starts. Any other length keeps the dialog open and shows a toast.
     */
    private void showSetupInput() {
        final InputDialog inputDialog = new InputDialog(activity);
        inputDialog.setTitleRes(2131820865)
            .setTextWatcher(new HexInputWatcher(activity, null, 0, 8, null))
            .setInputListener(new InputDialog.InputListener() {
                @Override
                public void onInput(InputDialog dialog, String input) {

                    if (input.length() == 8) {
                        dialog.dismiss();
                        // 写入Setup参数
                        commandSender.writeParam(ConfigParam.setup,
                                HexUtil.hexToBytes(input));
                        // The timeout is three times AppConfig.timeoutSeconds, e.g. 15 when that
                        // value is 5.
                        startTimeout(AppConfig.timeoutSeconds * 3);

                    } else {
                        ToastUtils.showToastResId(activity, 2131820867);
                    }
                }
            }).show();
    }

    /**
     * Shows the record's version name in the message and its content as the check label. Confirm
     * does nothing, while cancel opens the firmware update dialog.
     */
    private void showModelDetails() {
        final String details = activity.getString(2131820950, modelInfo.versionName);
        new CheckDialog(activity)
                .setCheckedByDefault(false)
                .setMessage(details)
                .setCheckLabel(modelInfo.content)
                .setListener(new CheckDialog.CheckDialogListener() {

                    @Override
                    public void onConfirm(CheckDialog dialog, boolean isChecked) {

                    }

                    @Override
                    public void onCancel(CheckDialog dialog) {
                        new FirmwareUpdateDialog(activity).show();
                    }
                }).show();
    }

    /**
     * The notice cannot be cancelled. Pressing OK dismisses it and opens the setup input, so the
     * setup write is reached only through this step.
     */
    private void showUnlockConfirm() {
        final MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setCancelable(false);
        messageDialog.setMessageRes(2131820871)
                .setListener(new MessageDialog.MessageListener() {
                    @Override
                    public void onOk(MessageDialog dialog) {
                        dialog.dismiss();
                        callShowSetupInput(ModelInfoAdapter.this);
                    }
                }).show();
    }

    /**
     * True only for CC2541 with a stored revision of 0x17 (23) or more. A missing pref reads as 0
     * and gives false; getView uses this to add the long-press entry to LE setup.
     */
    private boolean usesNewFirmwareFormat() {
        final int revision = PrefsUtils.getPrefInt(activity, "firmware_revision_int", 0);

        return chipType == DeviceModel.CC2541 && revision >= 0x17;
    }

    /**
     * CC2640_R2 and PHY6202 always pass. For CC2541, a stored revision of 0x64 (100) or more is
     * divided by 100 and a smaller one by 10, so 31 gives 3.1 and passes, 29 gives 2.9 and fails,
     * and 305 gives 3.05 and passes. Every other model returns false, so only these three can show
     * the update hint.
     */
    private boolean isFirmwareAtLeast3() {
        if(chipType == DeviceModel.CC2640_R2||chipType == DeviceModel.PHY6202)
            return true;
        else if(chipType == DeviceModel.CC2541)
        {
            int revision = PrefsUtils.getPrefInt(activity, "firmware_revision_int", 0);
            float version = revision >= 0x64 ? revision / 100f : revision / 10f;
            return version >= 3;
        }

        return false;
    }

    /**
     * A reply is decoded against the row at currentIndex, so it must answer the read that
     * selectPosition sent last. Any exception, such as a reply shorter than the bytes indexed, is
     * caught and printed, and then neither the refresh nor the advance runs.
     */
    @Override
    protected void onDataReceived(final byte[] receivedData) {
        try {
            final ModelInfoItem item = items[currentIndex];
            switch (item.type) {
                case battery_level:
                    // The byte is masked to 0..255, so 0xC8 shows as "200%".
                    item.value = String.valueOf(receivedData[0] & 0xFF) + "%";
                    break;

                case firmware_version:
                    // CC2640_R2L sends two numeric bytes, so {3, 1} shows as "V3.1". Other models
                    // send text, which is trimmed.
                    if (chipType == DeviceModel.CC2640_R2L)
                        item.value = String.format(Locale.getDefault(),
                                "V%d.%d", receivedData[0], receivedData[1]);
                    else
                        item.value = new String(receivedData).trim();
                    break;

                case ble_address:
                    // The address row ignores the reply content and shows the stored device
                    // address.
                    item.value = PrefsUtils.getPrefString(activity, "device_address", "");
                    break;

                case setup:
                    // CC2640_R2 shows the four bytes in received order. Other models show them
                    // reversed, so {0x78, 0x56, 0x34, 0x12} shows as "12 34 56 78".
                    if (chipType == DeviceModel.CC2640_R2)
                        item.value = String.format("%02X %02X %02X %02X",
                            receivedData[0], receivedData[1], receivedData[2], receivedData[3]);
                    else
                        item.value = String.format("%02X %02X %02X %02X",
                                receivedData[3], receivedData[2], receivedData[1], receivedData[0]);
                    break;

                case utc_time:
                    // Bytes 0 to 4 hold seconds, minutes, hours, day and month; day and month get
                    // +1, so a month byte of 0 shows as 01.
                    final int year = DataUtils.readInt(receivedData, 5, 7);

                    // 日期内容格式化为yyyy-MM-dd HH:mm:ss
                    item.value = String.format(Locale.getDefault(),
                            "%d-%02d-%02d %02d:%02d:%02d",
                            year, receivedData[4] + 1, receivedData[3] + 1,
                            receivedData[2], receivedData[1], receivedData[0]);
                    break;
            }
            // The row's title followed by its value is written to the activity's log file.
            final String text = activity.getString(item.titleRes) + item.value;
            activity.logToFile(text);
            notifyDataSetChanged();

            // In a sequence, the next row is requested; after the last row, finishSequence ends
            // the sequence.
            if (autoAdvance) {
                if (currentIndex < items.length - 1) {
                    // 读取下一个
                    selectPosition(++currentIndex);
                } else {
                    finishSequence();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index is stored before the request is sent, so the reply is decoded against this row.
     * The firmware row is read as the Software_Revision device info on every model except
     * CC2640_R2L, which reads it as a config param.
     */
    @Override
    protected void selectPosition(int index) {
        currentIndex = index;

        ConfigParam characteristicEnum = items[index].type;

        if (characteristicEnum == ConfigParam.firmware_version && chipType != DeviceModel.CC2640_R2L) {
            commandSender.readDeviceInfo(DeviceInfoType.Software_Revision);
        } else {
            commandSender.readParam(characteristicEnum);
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModelInfoViewHolder holder;

        // A new row view is inflated only when there is none to reuse; the holder kept in its tag
        // avoids repeated lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(2131492979, null);
            holder = new ModelInfoViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ModelInfoViewHolder) convertView.getTag();
        }

        final ModelInfoItem item = getItem(position);
        holder.titleView.setText(item.titleRes);
        holder.valueView.setText(item.value);

        // 固件版本号可检查升级
        if (item.type == ConfigParam.firmware_version) {
            // The hint needs a non-empty value, a model that passes isFirmwareAtLeast3, and a
            // firmware record. When isNewerVersion returns true for the read value against the
            // record's version name, a dot is shown and a tap opens the details dialog.
            if (!TextUtils.isEmpty(item.value) && isFirmwareAtLeast3() && modelInfo != null) {
                boolean isTip = UpdateChecker.isNewerVersion(item.value, modelInfo.versionName);

                holder.valueView.setDotVisible(isTip);
                if (isTip) { // 固件版本可更新
                    holder.valueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callShowModelDetails(ModelInfoAdapter.this);
                        }
                    });
                }
            }

            // CC2541固件修订号不低于23时，长按可进入LE配置
            if (usesNewFirmwareFormat())
                holder.valueView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        activity.startActivity(new Intent(activity, LESetupActivity.class));
                        return true;
                    }
                });
        } else {
            // Other rows clear the dot and both listeners, because a recycled view may still carry
            // them from the firmware row.
            holder.valueView.setDotVisible(false);
            holder.valueView.setOnClickListener(null);
            holder.valueView.setOnLongClickListener(null);
        }

        // 连续快速点击Setup项7次可解锁Setup设置
        holder.actionView.setOnClickListener(item.type == ConfigParam.setup ? new View.OnClickListener() {
            // The count lives in this listener instance. getView makes a new one each time it
            // binds the setup row, so a rebind restarts the count.
            long lastClickTime;
            int clickCount;

            @Override
            public void onClick(View v) {
                // The first tap only starts the count and records its time.
                if (clickCount == 0) {
                    clickCount++;
                    lastClickTime = System.currentTimeMillis();
                    return;
                }

                final long now = System.currentTimeMillis();

                // A tap within 500 ms of the previous one raises the count. A slower tap resets it
                // to 0 without counting itself, so the tap after that starts over. Seven quick
                // taps open the unlock confirmation and reset the count.
                if (now - lastClickTime < 500) {
                    LogUtils.logInfo(tag, "Click setup " + ++clickCount + " times.");
                    lastClickTime = now;
                    if (clickCount >= 7) {
                        LogUtils.logInfo(tag, "已解锁Setup!");
                        callShowUnlockConfirm(ModelInfoAdapter.this);
                        clickCount = 0;
                    }
                } else {
                    clickCount = 0;
                }
            }
        } : null);
        return convertView;
    }

    @Override
    public ModelInfoItem getItem(int position) {
        return items[position];
    }

    /**
     * One row: the param to read, the title string resource, and the formatted value, which stays
     * empty until a reply arrives.
     */
    private static class ModelInfoItem {
        final ConfigParam type;
        final int titleRes;
        String value = "";

        ModelInfoItem(final ConfigParam name, final int nameRes) {
            type = name;
            titleRes = nameRes;
        }
    }

    /**
     * Caches a row's three views so recycled rows skip findViewById.
     */
    private static class ModelInfoViewHolder {
        TextView titleView;
        TipTextView valueView;
        View actionView;

        ModelInfoViewHolder(final View itemView) {
            titleView = (TextView) itemView.findViewById(2131297073);
            valueView = (TipTextView) itemView.findViewById(2131297079);
            actionView = itemView.findViewById(2131296703);
        }
    }
}
