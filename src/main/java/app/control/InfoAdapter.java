/*
 * Shows module details (firmware version, BLE address and setup value) as list rows and fills them
 * one query at a time. selectPosition records the row and sends its query, and onDataReceived
 * stores the reply into that row. With auto-advance on, it then moves to the next row until the
 * last one finishes the sequence. Tapping the setup row seven times in quick succession unlocks a
 * prompt that writes a new eight-character setup value. The version row can also show an update
 * dot that opens a firmware dialog when a newer version record exists.
 */
package app.control;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvitor.base_lib.widgets.TipTextView;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;
import com.telvitor.ble_datatrans.ui.FirmwareUpdateDialog;

import adc.control.BaseParamAdapter;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.deviceinfo.DeviceInfoType;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import app.update.UpdateChecker;
import app.util.ToastUtils;
import ble.DeviceModel;
import ble2.AppConfig;
import ble2.ConfigParam;
import dialog.CheckDialog;
import dialog.InputDialog;
import dialog.MessageDialog;
import app.update.HexInputWatcher;

public final class InfoAdapter extends BaseParamAdapter {
    private final String tag = "CC2340R5MSInfoAdapter";
    private final InfoItem[] items;
    private final FwRevisionInfo modelInfo;
    private final DeviceModel deviceModel;
    /**
     * Row whose reply is awaited. It starts at -1, so a reply that arrives before any selection
     * fails the items lookup and is caught in onDataReceived.
     */
    private int position = -1;

    public InfoAdapter(ControlActivity activity, DeviceModel deviceModel) {
        super(activity, 1);
        this.deviceModel = deviceModel;
        // The model number saved in preferences selects the firmware-version record, and the
        // database is closed as soon as the lookup returns.
        String modelNumber = PrefsUtils.getPrefString(activity, "model_number_string", "");

        // 查询固件版本信息
        FirmwareVersionDb db = new FirmwareVersionDb(activity);
        modelInfo = db.query(modelNumber);
        db.close();

        // Only the listed model gets rows. Any other model gets an empty array, so getCount is 0
        // and the list stays empty.
        switch (deviceModel) {
            case CC2340_R5_MS:
                items = new InfoItem[]{
                        new InfoItem(ConfigParam.firmware_version, R.string.param_version),
                        new InfoItem(ConfigParam.ble_address, R.string.param_ble_address),
                        new InfoItem(ConfigParam.setup, R.string.param_setup)
                };
                break;
            default:
                items = new InfoItem[0];
                break;
        }
    }

    private void onVersionClick(View view) {
        showModelDialog();
    }

    /**
     * 更改Setup值
     *
     * @param inputDialog 输入对话框
     * @param input       8位配置值
     */
    private void applySetup(InputDialog inputDialog, String input) {
        // Exactly eight characters are required. "1234ABCD" is sent as "AT+SYS_CFIG=1234ABCD\r\n"
        // and closes the dialog, while a shorter entry only shows a hint and leaves the dialog
        // open for correction.
        if (input.length() == 8) {
            inputDialog.dismiss();

            // 写入Setup
            commandSender.sendCommand(String.format("AT+SYS_CFIG=%s\r\n", input));
            startTimeout(AppConfig.timeoutSeconds * 3);
        } else {
            ToastUtils.showToastResId(activity, R.string.hint_setup_value);
        }
    }

    /**
     * 显示Setup值对话框
     */
    private void showSetupPrompt() {
        InputDialog inputDialog = new InputDialog(activity);

        inputDialog.setTitleRes(R.string.setup_prompt)
                .setTextWatcher(new HexInputWatcher(activity, null, 0, 8, null))
                .setInputListener((dialog, msg) -> applySetup(dialog, msg))
                .show();
    }

    /**
     * 显示固件对话框
     */
    private void showModelDialog() {
        // modelInfo is not null here, because onVersionClick is only attached in getView after
        // that check.
        String updateTip = activity.getString(R.string.dlg_firmware_update_message, modelInfo.versionName);
        new CheckDialog(activity)
                .setCheckedByDefault(false)
                .setMessage(updateTip)
                .setCheckLabel(modelInfo.content)
                .setListener(new CheckDialog.CheckDialogListener() {
                    @Override
                    public void onConfirm(CheckDialog dialog, boolean checked) {

                    }

                    @Override
                    public void onCancel(CheckDialog dialog) {
                        FirmwareUpdateDialog fwDialog = new FirmwareUpdateDialog(activity);
                        fwDialog.show();
                    }
                })
                .show();
    }

    @Override
    protected void onDataReceived(byte[] value) {
        try {
            InfoItem adapter = items[position];
            String result = ATCmdUtil.extractResponse(value);
            // The version row is read through readDeviceInfo rather than an AT command, so the
            // AT+OK check is skipped for it and its raw bytes are used. Every other row needs a
            // well-formed reply.
            if (adapter.type != ConfigParam.firmware_version && result == null) {
                return;
            }

            switch (adapter.type) {
                case firmware_version:
                    // trim removes leading and trailing whitespace and control characters from the
                    // revision text.
                    String version = new String(value);
                    adapter.value = version.trim();
                    break;
                case ble_address:
                    adapter.value = result;
                    break;
                case setup:
                    adapter.value = result;
                    break;
            }

            // Each stored value is also logged as the label text followed by the value.
            activity.logToFile(activity.getString(adapter.labelRes) + adapter.value);

            // 刷新信息
            notifyDataSetChanged();

            // 自动跳转
            if (autoAdvance) {
                // Rows are ordered version, address, setup, so auto-advance issues the three
                // queries in that order.
                if (position < items.length - 1) {
                    position++;
                    selectPosition(position);
                } else {
                    // 完成
                    finishSequence();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void selectPosition(int index) {
        position = index;
        InfoItem adapter = this.items[position];
        switch (adapter.type) {
            case firmware_version:
                // The version comes from commandSender.readDeviceInfo with Software_Revision
                // rather than an AT query, which is why onDataReceived treats its bytes as plain
                // text.
                commandSender.readDeviceInfo(DeviceInfoType.Software_Revision);
                break;
            case ble_address:
                commandSender.sendCommand("AT+DEVID=?\r\n");
                break;
            case setup:
                commandSender.sendCommand("AT+SYS_CFIG=?\r\n");
                break;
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

    /**
     * 是否启用固件更新提示
     *
     * @return 是返回{@code true} ，否则返回{@code false}。
     */
    private boolean isSetupEnabled() {
        return false;
    }

    /**
     * 弹出解锁Setup配置对话框
     */
    private void confirmUnlock() {
        MessageDialog messageDialog = new MessageDialog(activity);
        // setCancelable(false) blocks the back key and outside taps; OK dismisses the dialog and
        // opens the setup prompt.
        messageDialog.setCancelable(false);
        messageDialog.setMessageRes(R.string.dlg_unlock_setup)
                .setListener(new MessageDialog.MessageListener() {
                    @Override
                    public void onOk(MessageDialog dialog) {
                        dialog.dismiss();
                        showSetupPrompt();
                    }
                }).show();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_cc2340_r5m_info, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        InfoItem adapter = getItem(position);

        holder.titleView.setText(adapter.labelRes);
        holder.valueView.setText(adapter.value);

        // The update dot and version click are set only when a version has been read,
        // isSetupEnabled allows it and a version record was found.
        if (adapter.type == ConfigParam.firmware_version) {
            if (!TextUtils.isEmpty(adapter.value)) {
                if (isSetupEnabled() && modelInfo != null) {
                    // 有新版本时点击版本号弹出固件更新对话框
                    boolean isNeedUpdate = UpdateChecker.isNewerVersion(adapter.value, modelInfo.versionName);
                    holder.valueView.setDotVisible(isNeedUpdate);
                    if (isNeedUpdate) {
                        holder.valueView.setOnClickListener(this::onVersionClick);
                    }
                }
            }
        } else {
            // A recycled view may carry the version row's dot and listeners, so other rows clear
            // them.
            holder.valueView.setDotVisible(false);
            holder.valueView.setOnClickListener(null);
            holder.valueView.setOnLongClickListener(null);
        }

        // 连续点击7次Setup行，解锁Setup配置功能。
        holder.actionView.setOnClickListener(
                adapter.type == ConfigParam.setup ? new View.OnClickListener() {
                    // 最近点击次数
                    int clickCount;
                    // 最近点击的时间
                    long lastClickTime;

                    // A new listener with its own counter is created each time the setup row is
                    // bound, so the count lasts only until the row is rebound. Rows other than
                    // setup get null instead, which clears any recycled listener.
                    @Override
                    public void onClick(View v) {
                        if (clickCount == 0) {
                            // 开始第1次点击
                            clickCount = 1;
                            lastClickTime = System.currentTimeMillis();
                        } else {
                            // 间隔时间
                            long now = System.currentTimeMillis();
                            long delta = now - lastClickTime;
                            long allowInterval = 500;
                            // Taps count only when they are under 500 ms apart: taps at 0, 300,
                            // 600, 900, 1200, 1500 and 1800 ms reach 7. A later tap resets the
                            // count to 0 without counting itself, and the next tap starts again at
                            // 1.
                            if (delta < allowInterval) {
                                clickCount++;
                                lastClickTime = now;

                                // 点击次数
                                LogUtils.logInfo(tag, "Click setup " + clickCount + " times.");

                                // 点7次弹出解锁对话框
                                if (clickCount >= 7) {
                                    LogUtils.logInfo(tag, "已解锁Setup!");
                                    // The count is reset before the dialog opens, so unlocking
                                    // again needs a fresh run of seven taps.
                                    clickCount = 0;
                                    confirmUnlock();
                                }
                            } else {
                                // 两次点击间隔超过500毫秒，重新计数
                                clickCount = 0;
                            }
                        }
                    }
                } : null
        );

        return convertView;
    }

    private static class ViewHolder {
        final View actionView;
        final TextView titleView;
        final TipTextView valueView;

        ViewHolder(View view) {
            titleView = view.findViewById(R.id.title_default);
            valueView = view.findViewById(R.id.value_default);
            actionView = view.findViewById(R.id.action_info);
        }
    }

    @Override
    public InfoItem getItem(int i) {
        return items[i];
    }

    /**
     * CC2340R5模组设备信息项
     */
    private static class InfoItem {
        final int labelRes;
        final ConfigParam type;
        /**
         * Starts empty, so the row shows blank text until a reply arrives, and the version row
         * skips the update check while the value is empty.
         */
        String value = "";

        InfoItem(ConfigParam type, int labelResId) {
            this.type = type;
            this.labelRes = labelResId;
        }

    }

}
