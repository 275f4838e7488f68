/*
 * Runs a firmware-over-the-air update for the connected beacon inside a full-screen dialog that
 * cannot be cancelled. The constructor looks up the update package for the stored model number and
 * creates the OAD updater, with this dialog as its callback. onCreate then either writes a reboot
 * command or starts the transfer at once. After a reboot, the GATT callback rescans for the
 * device, reconnects and starts the transfer. Updater callbacks run off the UI path, so they store
 * progress in a field and post codes to UiHandler, which updates the views and closes the dialog.
 */
package app.beacon.ui;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.StyleRes;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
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

import ble.BleScanner;

import ble3.BleGattCallback;

import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;

import ble.oad.OadCallback;
import ble.oad.OadHandler;
import ble.oad.OadStatus;
import ble.oad.OadType;
import ble.oad.OadState;

import base.BaseActivity;
import app.ble.GattHelper;
import app.gatt.GattUuids;
import app.firmware.FirmwareVersionDb;
import app.firmware2.FwRevisionInfo;
import app.update.FileLogger;
import app.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class BeaconFwUpdateDialog extends Dialog implements OadCallback {
    private static final String TAG = "BeaconFwUpdateDialog";

    /**
     * Static so other code can tell whether an update dialog is open; it is set in the constructor
     * and cleared only in UiHandler's close branch.
     */
    public static boolean showing;

    private BaseActivity host;
    private final Handler handler;
    private FwRevisionInfo beaconInfo;

    private BeaconLeManager bleManager;
    private OadHandler oadUpdater;
    private TextView messageText;
    private TextView percentText;
    private ProgressBar progressBar;

    /**
     * Percentage from 0 to 100, written by the updater callbacks and read by UiHandler when it
     * handles messages 2, 3 and 4.
     */
    private int progress;
    /**
     * Candidate addresses for the rebooted device, filled on disconnect before polling starts;
     * scan results for other devices are ignored.
     */
    private List addressList;

    private final BleScanner.ScanListener scanListener = new BleScanner.ScanListener() {
        @Override public void onLeScan(BluetoothDevice device,int rssi, byte[] scanRecord) {
            if (addressList.contains(device.getAddress())) {
                FileLogger.logInfo(TAG, "扫描到OAD状态的地址->开始连接->"+device.getAddress());
                // Polling is stopped before connecting, so later matches from the same scan do not
                // start a second connection.
                bleManager.stopPolling();
                bleManager.connect(device.getAddress(), true);
            }
        }

        @Override public void onScanStarted() { }
        @Override public void onScanStopped() { }
        @Override public void onScanFailed(int errCode) { }
    };

    private BleGattCallback connectionListener = new BleGattCallback() {
        @Override
        public void onDisconnected(final String address) {
            // A disconnect after the transfer finished closes the dialog; a disconnect caused by
            // the reboot command starts the rescan instead.
            if (oadUpdater.getState() == OadState.finished) {  // 升级完成
                FileLogger.logInfo(TAG, "Beacon升级成功后断线->返回扫描界面->"+ BeaconPreferences.getDeviceAddress(getContext()));
                bleManager.setNotify(false);
                handler.sendEmptyMessage(2019);
            }
            else if (beaconInfo.needRebootToOad) { // 升级之前的重启成功
                // Waits one second after the disconnect before scanning, giving the device time to
                // come back up in update mode.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.logInfo(TAG, "Beacon切换OAD模式断线->开始扫描->"+ address);
                        addressList = FwRevisionInfo.listCandidateAddresses(address);
                        bleManager.startPolling(scanListener);
                    }
                }, 1000L);
            }
        }

        @Override
        public void onServicesDiscovered(String address) {
            // Auto-connect is switched off on every reconnection, whichever branch follows.
            bleManager.setNotify(false);
            if (oadUpdater.getState() == OadState.finished) {
                FileLogger.logInfo(TAG, "升级成功后再次连接->撤销自动连接->退出升级界面->"+ address);
                handler.sendEmptyMessage(2019);
            }
            else if (beaconInfo.needRebootToOad) {
                FileLogger.logInfo(TAG, "成功切换到OAD模式->撤销自动连接->"+address); // 延时一下再传。
                // Waits two seconds after service discovery before calling startTransfer, which
                // leads to prepare and then onPrepared.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTransfer();
                    }
                }, 2000L);
            }
        }
    };

    /**
     * Must be built on a thread with a Looper, because UiHandler binds to the constructing
     * thread's looper; the firmware lookup and updater creation here must come before onCreate,
     * which reads both.
     */
    BeaconFwUpdateDialog(BaseActivity host) {
        super(host);
        this.host = host;
        showing = true;
        this.handler = new UiHandler(this);

        String modelNumber = BeaconPreferences.getModelNumberString(host);
        FirmwareVersionDb fvd = new FirmwareVersionDb(host);
        this.beaconInfo = fvd.query(modelNumber);
        fvd.close();

        bleManager = BeaconLeManager.getInstance(host);
        oadUpdater = bleManager.createBeacon(this, beaconInfo.oadType);
    }

    /**
     * Must run after setContentView, because the three view lookups at the end need the inflated
     * layout; dim amount 0 and bottom gravity leave the screen behind undimmed.
     */
    private void setupWindow() {
        Window win = getWindow();
        win.setWindowAnimations(StyleRes.theme_AlertDialog);
        win.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(ColorRes.trans_bg)));
        win.setDimAmount(0f);
        win.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = DisplayUtils.getScreenWidth(getContext());
        lp.height = DisplayUtils.getScreenHeight(getContext());

        messageText = (TextView) findViewById(IdRes.tv_message);
        percentText = (TextView) findViewById(IdRes.tv_percent);
        progressBar = (ProgressBar) findViewById(IdRes.pb_progress);
    }

    /**
     * Picks the characteristic and payload by OAD type: one pair for the large-image type, another
     * for all other types. Returns false when the characteristic is not found or the write is not
     * started. With WRITE_TYPE_NO_RESPONSE the device sends no acknowledgement, so a true result
     * only means the write was started; the reboot is confirmed later by the disconnect.
     */
    private boolean writeRebootCommand() {
        boolean success = false;
        BluetoothGatt gatt = bleManager.getGatt();
        BluetoothGattCharacteristic command;
        byte[] value;

        // reboot to bootloader.
        if (beaconInfo.oadType == OadType.cc2541_large_img_oad) {
            command = GattHelper.findCharacteristic(gatt, GattUuids.SERVICE_UUID, GattUuids.CHARACTERISTIC_UUIDS[2]);
            value = new byte[]{0x55, (byte)0xAA};
        }
        else {
            command = GattHelper.findCharacteristic(gatt, GattUuids.REBOOT_SERVICE_UUID, GattUuids.REBOOT_CHARACTERISTIC_UUID);
            value = new byte[]{(byte)0xCC, 0x33, 0x3C, (byte)0xC3, 0x00, 0x01};
        }

        if (command != null) {
            command.setValue(value);
            command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            success = gatt.writeCharacteristic(command);
        }

        return success;
    }

    private void startTransfer() {
        String address = bleManager.getDeviceAddress();
        // Starts the updater with the stored package path; completion comes back asynchronously
        // through onPrepared.
        oadUpdater.prepare(address, beaconInfo.savedPath,false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(LayoutRes.dialog_fw_update);
        setCancelable(false);
        setupWindow();

        // The listener is registered before the reboot write, so the disconnect that follows the
        // reboot is not missed.
        bleManager.addCallback(connectionListener);
        if (beaconInfo.needRebootToOad) {
            // If the write fails, only a log entry is made, no transfer is started, and Back may
            // close the dialog.
            boolean res = writeRebootCommand();
            if (res) {
                messageText.setText(StringRes.fw_rebooting);
            } else {
                FileLogger.logError(TAG,"重启模块的指令发送失败！");
                setCancelable(true);
            }
        }
        else {
            startTransfer();
        }
    }

    @Override
    public void onStopped(String address, int offset,int count, long time) {
        // Converts bytes sent into a percentage; for example, offset 512 of count 2048 gives 51200
        // / 2048 = 25.
        progress = offset * 100 / count;
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onProgress(String address, int offset,int count, long time) {
        progress = offset * 100 / count;
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onBlockSent(byte[] block) {
    }

    @Override
    public void onPrepared(String address) {
        // The transfer starts right away from the prepared callback; message 1 switches the label
        // to the updating text.
        oadUpdater.startProgramming(30);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onFinished(String address,int result, long time) {
        progress = 100;
        handler.sendEmptyMessage(4);
    }

    @Override
    public void onError(String address,int error) {
        // Error code 0 posts both close codes; the showing check in UiHandler makes only the first
        // one close the dialog.
        if (error == 0) {
            handler.sendEmptyMessage(2018);
            handler.sendEmptyMessage(2019);
        }
        else {
            // Non-zero codes are turned into text through OadStatus and shown in the message view
            // via code 2017.
            String errStr = OadStatus.getMessage(error);
            Message msg = new Message();
            msg.what = 2017;
            msg.obj = errStr;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Releases the updater and removes the GATT listener so that later connection events do
        // not reach a closed dialog; also clears the keep-screen-on flag set in onCreate.
        if (oadUpdater != null) {
            oadUpdater.release();
        }
        bleManager.removeCallback(connectionListener);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps only a weak reference to the dialog, so a message handled after the dialog has been
     * collected is dropped.
     */
    private static class UiHandler extends Handler {
        WeakReference hostRef;

        UiHandler(BeaconFwUpdateDialog host) {
            this.hostRef = new WeakReference(host);
        }

        @Override
        public void handleMessage(Message msg) {
            BeaconFwUpdateDialog host = (BeaconFwUpdateDialog) hostRef.get();
            if (host != null) {
                switch (msg.what) {
                    case 1:
                        host.messageText.setText(StringRes.fw_updating);
                        break;
                    case 2:
                        host.percentText.setText(host.progress + "%");
                        host.progressBar.setProgress(host.progress);
                        break;
                    case 3:
                        host.messageText.setText("升级中断");
                        host.percentText.setText(host.progress + "%");
                        host.progressBar.setProgress(host.progress);
                        FileLogger.logError(TAG, "升级中断！！！");
                        break;
                    case 4:
                        host.percentText.setText("100%");
                        host.progressBar.setProgress(100);
                        break;
                    case 2017:
                        host.messageText.setText((String) msg.obj);
                        break;
                    case 2018:
                    case 2019:
                        // Clears the static flag first, so the second of two close messages (as
                        // onError sends) is ignored; then it dismisses and sends Back to the host
                        // activity.
                        if (!showing) {
                            break;
                        }
                        showing = false;
                        host.dismiss();
                        host.host.onBackPressed();
                        break;
                }
            }
        }
    }
}
