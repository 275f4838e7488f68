/*
 * Runs an over-the-air firmware update on the connected BLE device in a full-screen dialog
 * anchored to the bottom of the screen, and shows its progress. The constructor looks up the
 * device's firmware record by the saved model number and creates an OAD task from the shared
 * LeProxy. onCreate either starts the OAD at once or, when the record requires a reboot, writes a
 * reboot command and leaves the BLE listener to start the OAD once the device reconnects. The OAD
 * callbacks never touch views. They store a percentage and send numeric codes to UpdateHandler,
 * which updates the views, and dismiss releases the task and unregisters the listener.
 */
package com.telvitor.ble_datatrans.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import com.telvitor.ble_datatrans.R;

import app.ble.GattHelper;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.bluetooth2.LeProxy;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import app.util.DisplayUtils;

import ble3.BleGattCallback;

import ble.oad.OadCallback;
import ble.oad.OadHandler;
import ble.oad.OadStatus;
import ble.oad.OadType;
import ble.oad.OadState;

import app.gatt.GattUuids;

public class FirmwareUpdateDialog extends Dialog implements OadCallback {

    /**
     * The flag is static, so it is shared by every instance. onCreate sets it and dismiss clears
     * it.
     */
    static boolean showing; // 表示固件升级界面是否显示。
    private OadHandler oadManager;
    private ControlActivity activity;
    private FwRevisionInfo deviceModel;
    private TextView statusText;
    private TextView percentText;
    private ProgressBar progressBar;
    /**
     * Holds the last computed percentage. The OAD callbacks write it and the handler reads it for
     * codes 11 and 12.
     */
    private int progress;
    private LeProxy bleManager;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so every view
     * update runs on that thread.
     */
    private Handler handler = new UpdateHandler(this);

    public FirmwareUpdateDialog(ControlActivity context) {
        super(context);
        this.activity = context;
        // The saved model number selects the firmware record whose OAD type, file path, reboot
        // flag and checksum drive the whole dialog.
        String modelNumber = PrefsUtils.getPrefString(context, "model_number_string", "");
        FirmwareVersionDb database = new FirmwareVersionDb(context);
        deviceModel = database.query(modelNumber);
        // The database is closed right after its single query, and only the returned record is
        // kept.
        database.close();

        bleManager = LeProxy.getInstance(context);
        // The task is created before onCreate so that startOad, the listener and dismiss can all
        // use it.
        oadManager = bleManager.createTask(this, deviceModel.oadType);
    }

    private void initViews() {
        Window window = getWindow();
        window.setWindowAnimations(R.style.popup_anim);  // 添加动画
        int color = getContext().getResources().getColor(R.color.transparent_high);
        window.setBackgroundDrawable(new ColorDrawable(color));
        window.setDimAmount(0);
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        // 获得窗口属性
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenWidth(getContext()); // 宽度设为屏幕
        params.height = DisplayUtils.getScreenHeight(getContext()); // 高度设置为屏幕

        statusText = (TextView) findViewById(R.id.text_status);
        percentText = (TextView) findViewById(R.id.text_percent);
        progressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
    }

    // 发送重启模块的指令
    private boolean sendRebootCommand() {
        UUID s; // 重启的服务UUID
        UUID c; // 重启的特征UUID
        // The phy6202_oad type uses its own service and characteristic pair. Every other type uses
        // the shared reboot UUIDs.
        if (deviceModel.oadType == OadType.phy6202_oad) {
            s = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
            c = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
        } else {
            s = GattUuids.REBOOT_SERVICE_UUID;
            c = GattUuids.REBOOT_CHARACTERISTIC_UUID;
        }

        BluetoothGatt gatt = bleManager.getGatt();
        BluetoothGattCharacteristic characteristic = GattHelper.findCharacteristic(gatt, s, c);
        // When the characteristic is missing, nothing is written and false tells onCreate to let
        // the user cancel.
        if (characteristic == null) return false;
        characteristic.setValue(new byte[]{(byte) 0xCC, 0x33, 0x3C, (byte) 0xC3, 0x00, 0x01});
        // Without-response writes report no acknowledgement. A true result only means the write
        // was started, and the reboot is confirmed by the later disconnect callback.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(characteristic);
    }

    // 开始固件OAD升级
    private void startOad() {
        // Success is reported through onPrepared, which then starts programming.
        oadManager.prepare(bleManager.getAddress(), deviceModel.savedPath, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.oad_dialog_layout);
        // The dialog blocks Back for the whole update. Only a failed reboot command makes it
        // cancelable again.
        setCancelable(false);

        initViews();
        // The listener is registered before the reboot command is sent, so the disconnect and the
        // reconnection caused by the reboot are both observed.
        bleManager.addCallback(listener);
        showing = true;

        // Devices that need a reboot start OAD only from the listener after reconnecting. All
        // others start immediately.
        if (deviceModel.needRebootToOad) {
            boolean res = sendRebootCommand();
            if (res) {
                statusText.setText(R.string.oad_rebooting);
            } else {
                LogUtils.logError("TcFwUpdateDialog", "重启模块的指令发送失败！");
                setCancelable(true);
            }
        } else {
            startOad();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (oadManager != null) oadManager.release();
        // Unregistering prevents later connection events from restarting the OAD or closing the
        // activity after the dialog is gone.
        bleManager.removeCallback(listener);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showing = false;
    }

    @Override
    public void onPrepared(String address) {
        // Programming starts as soon as preparation succeeds, and code 10 then shows the prepared
        // status.
        oadManager.startProgramming(20);
        handler.sendEmptyMessage(10);
    }

    @Override
    public void onProgress(String address, int step, int total, long duration) {
        // Integer arithmetic truncates the percentage. For example, step 37 of total 150 gives
        // 3700 / 150 = 24.
        int px = step * 100 / total;
        progress = px;
        handler.sendEmptyMessage(12);
    }

    @Override
    public void onBlockSent(byte[] block) {
        // Empty Implement
    }

    @Override
    public void onStopped(String address, int progress, int total, long timePassed) {
        // The same truncated percentage is stored, and code 11 shows the interrupted text together
        // with it.
        int px = progress * 100 / total;
        this.progress = px;
        handler.sendEmptyMessage(11);
    }

    @Override
    public void onFinished(String address, int clock, long timeSpend) {
        // Completion forces 100 regardless of the last reported step, and code 13 fills the bar.
        progress = 100;
        handler.sendEmptyMessage(13);
    }

    @Override
    public void onError(String address, int errCode) {
        // An error code of 0 is treated as success and shown as oad_ok through code 2018. Other
        // codes are turned into text by OadStatus and passed in msg.obj under code 2017.
        if (errCode == 0) {
            handler.sendEmptyMessage(2018);
        } else {
            String text = OadStatus.getMessage(errCode);
            Message msg = new Message();
            msg.what = 2017;
            msg.obj = text;
            handler.sendMessage(msg);
        }
    }

    /**
     * A static nested class with a weak reference keeps queued messages from holding the dialog.
     * Messages that arrive after the dialog has been collected are dropped.
     */
    private static class UpdateHandler extends Handler {
        WeakReference activityRef;

        UpdateHandler(FirmwareUpdateDialog context) {
            activityRef = new WeakReference(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FirmwareUpdateDialog context = (FirmwareUpdateDialog) activityRef.get();
            if (context != null) {
                switch (msg.what) {
                    case 2017:
                        String error = (String) msg.obj;
                        context.statusText.setText(error);
                        break;
                    case 2018:
                        context.statusText.setText(R.string.oad_ok);
                        break;
                    // Code 2019 closes the dialog and then backs out of the control activity once
                    // the update has ended.
                    case 2019:
                        context.dismiss();
                        context.activity.onBackPressed();
                        break;
                    case 10:
                        context.statusText.setText(R.string.oad_pre_ok);
                        break;
                    case 11:
                        context.statusText.setText("升级中断");
                        context.percentText.setText(context.progress + "%");
                        context.progressBar.setProgress(context.progress);
                        LogUtils.logError("TcFwUpdateDialog", "升级中断！！！");
                        break;
                    case 12:
                        context.percentText.setText(context.progress + "%");
                        context.progressBar.setProgress(context.progress);
                        break;
                    case 13:
                        context.percentText.setText("100%");
                        context.progressBar.setProgress(100);
                        break;
                }
            }
        }
    }

    /**
     * Both callbacks act only when the record requires a reboot into OAD mode. Otherwise
     * connection events are ignored here.
     */
    private BleGattCallback listener = new BleGattCallback() {
        @Override
        public void onServicesDiscovered(String address) {
            if (deviceModel.needRebootToOad) {
                // Auto-connect is cancelled on every service discovery in this mode, so the device
                // is not reconnected automatically after this point.
                bleManager.setAutoConnect(false);
                // A reconnection after a finished update means the device is back with its new
                // firmware, so the dialog closes. Otherwise the device has just entered OAD mode,
                // and the OAD starts after a one-second delay.
                if (oadManager.getState() == OadState.finished) {
                    LogUtils.logInfo("TcFwUpdateDialog", "升级成功后再次连接->撤销自动连接->退出升级界面->" + address);
                    handler.sendEmptyMessage(2019);
                } else {
                    LogUtils.logInfo("TcFwUpdateDialog", "成功切换到OAD模式->撤销自动连接->" + address);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startOad();
                        }
                    }, 1000);
                }
            }
        }

        @Override
        public void onDisconnected(String address) {
            if (deviceModel.needRebootToOad) {
                // A disconnect after a finished update closes the dialog. Otherwise the disconnect
                // came from the reboot, and a reconnect is scheduled.
                if (oadManager.getState() == OadState.finished) {
                    LogUtils.logInfo("TcFwUpdateDialog", "透传升级成功后断线->返回扫描界面->" + PrefsUtils.getPrefString(getContext(), "device_address", null));
                    handler.sendEmptyMessage(2019);
                } else {
                    // The reconnect target is produced by FwRevisionInfo.adjustAddress from the
                    // disconnected address and the record's checksum, rather than reusing the
                    // address unchanged.
                    final String newAddress = FwRevisionInfo.adjustAddress(address, deviceModel.checksum);
                    LogUtils.logInfo("TcFwUpdateDialog", "切换OAD模式断线->1秒后开始重新连接->" + newAddress);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The connect result is only logged. The next step follows from
                            // onServicesDiscovered when the connection succeeds.
                            boolean res = bleManager.connect(newAddress);
                            LogUtils.logInfo("TcFwUpdateDialog", String.format("Try to connect %s %s", newAddress, res));
                        }
                    }, 1000);
                }
            }
        }
    };
}
