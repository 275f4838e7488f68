/*
 * Scans for Bluetooth LE devices and lists them, connects to the one the user taps (bonding first
 * when the "create_bond" preference is on), and opens a control screen once GATT services are
 * found. A timer drives scanning: it re-attaches scanListener every 6 seconds, and the listener
 * feeds the DeviceListAdapter on the UI thread. A list tap starts a connect, or a bond that
 * bondReceiver finishes. The LeProxy broadcasts handled by gattReceiver then lead to
 * handleServicesDiscovered, a Model Number read, and toControlActivity. The fields selectedDevice,
 * modelNumber, isPairing, statusMessage and the three timestamps are shared by the receivers, the
 * delayed runnables and ActivityHandler. Messages and delayed work all pass through uiHandler on
 * the main thread.
 */
package com.telvitor.ble_datatrans.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ble.model.BleDevice;
import app.ble.util.DialogUtils;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.bluetooth2.BluetoothBondProxy;
import app.bluetooth2.LeProxy;
import app.deviceinfo.DeviceInfoType;
import app.firmware2.AppVerInfo;
import app.gatt.GattUuids;
import app.phy.PrivacyDialog;
import app.update.FileLogger;
import app.update.UpdateChecker;
import app.util.ToastUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adc.control.DeviceListAdapter;

import base.BaseActivity;

import ble.BleScanner;
import ble.DeviceModel;

import com.android.jlightblue.ui.DeviceControlActivity;
import com.android.jlightblue.ui.LeDeviceScanActivity;
import com.ixreno.ble.BleService;
import com.telvitor.base_lib.ui.TxtActivity;
import com.telvitor.base_lib.widgets.AnimTips;
import com.telvitor.base_lib.widgets.TipTextView;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.general.GeneralActivity;
import com.telvitor.slaver.ui.SlaverActivity;
import com.telvitor.ttc_beacon.ui.BeaconScanActivity;

import dialog.CheckDialog;


import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one selected device and one connection attempt at a time; the receivers and the anonymous
 * listeners reach its private state through the static helpers further down.
 */
@SuppressLint("MissingPermission")
public class DeviceScanActivity extends BaseActivity {
    /**
     * The scanner is a shared instance; stopScanTimer detaches the listener from it, and the
     * periodic timer task attaches it again on each tick.
     */
    private BleScanner scanner = BleScanner.getInstance();
    /**
     * Reset to UNKNOWN before each Model Number request and set from the reply in gattReceiver;
     * the 1500 ms check in handleServicesDiscovered reads it to see whether the reply already
     * opened the control screen.
     */
    private DeviceModel modelNumber = DeviceModel.UNKNOWN;
    /**
     * The Handler is created while the activity is being constructed, on the main thread, so it
     * runs messages and delayed runnables there; timeoutRunnable and the scan-tick messages depend
     * on that.
     */
    private final Handler uiHandler = new ActivityHandler(new WeakReference(this));
    /**
     * Receives the binding to BleService requested in onCreate; a disconnect is ignored.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bleProxy is assigned in onCreate before bindService is called, so it is set by the
            // time this callback arrives.
            DeviceScanActivity.getBleProxy(DeviceScanActivity.this).bindService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Listens to LeProxy's local broadcasts; it is registered in onCreate and unregistered in
     * onDestroy only when the service bind succeeded.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        // While a pairing request is open this does nothing, because the BOND_BONDED branch of
        // bondReceiver calls retryServiceDiscovery itself when the link is still connected.
        private void onDelayedServicesDiscovered() {
            if (DeviceScanActivity.isPairing(DeviceScanActivity.this)) return;
            DeviceScanActivity.retryServiceDiscovery(DeviceScanActivity.this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped until isPrivacyAgreed returns true.
            if (!isPrivacyAgreed()) return;
            boolean isTop = DeviceScanActivity.this.isActivityOnTop();
            LogUtils.logError("DeviceScanActivity", intent.getAction() + " ### isActivityInTop=" + isTop);
            // The receiver stays registered while the screen is in the background, so events are
            // acted on only when this screen is on top or canHandleInBackground allows it.
            if (isTop || DeviceScanActivity.this.canHandleInBackground()) {
                if ("LeProxy.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
                    // Taken as the moment the link came up; toControlActivity subtracts it from
                    // the other two timestamps.
                    DeviceScanActivity.setConnectedTime(DeviceScanActivity.this, System.currentTimeMillis());
                } else if ("LeProxy.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                    // Closes the connecting or bonding progress dialog; a queued timeoutRunnable
                    // is not removed here.
                    DialogUtils.dismissProgress();
                } else if ("LeProxy.ACTION_GATT_SERVICES_DISCOVERED".equals(intent.getAction())) {
                    // Recorded before the delay, so the logged discovery time does not include the
                    // 300 ms wait.
                    DeviceScanActivity.setServicesDiscoveredTime(DeviceScanActivity.this, System.currentTimeMillis());
                    // Handling is deferred 300 ms; a PAIRING_REQUEST that arrives during that gap
                    // sets isPairing, and the bond path then takes over.
                    DeviceScanActivity.getUiHandler(DeviceScanActivity.this).postDelayed(() -> {
                        onDelayedServicesDiscovered();
                    }, 300);
                } else if ("LeProxy.ACTION_DATA_AVAILABLE".equals(intent.getAction())) {
                    String uuid = intent.getStringExtra("LeProxy.EXTRA_UUID");
                    // Data from any other characteristic is ignored by this screen.
                    if (GattUuids.MODEL_NUMBER.toString().equals(uuid)) {
                        byte[] data = intent.getByteArrayExtra("LeProxy.EXTRA_DATA");
                        // trim removes leading and trailing characters up to the space code, NUL
                        // padding included, so a reply of "ABC" followed by two zero bytes becomes
                        // "ABC".
                        String modelNumberStr = new String(data).trim();
                        // The raw trimmed text is kept in preferences under "model_number_string",
                        // separate from the parsed DeviceModel.
                        PrefsUtils.putPrefString(DeviceScanActivity.getActivity(DeviceScanActivity.this), "model_number_string", modelNumberStr);
                        // The module's newest firmware is fetched for the information page's update tip.
                        UpdateChecker.checkFirmware(DeviceScanActivity.this, modelNumberStr);
                        // The parsed model is what the UNKNOWN test below and the fallback in
                        // handleServicesDiscovered read.
                        DeviceScanActivity.setModelNumber(DeviceScanActivity.this, DeviceModel.fromName(modelNumberStr));
                        LogUtils.logInfo("DeviceScanActivity", "Model Number: " + modelNumberStr + "->" + DeviceScanActivity.getModelNumber(DeviceScanActivity.this));
                        // Only a recognised model opens the control screen here; an UNKNOWN result
                        // is left to the 1500 ms fallback in handleServicesDiscovered.
                        if (DeviceScanActivity.getModelNumber(DeviceScanActivity.this) != DeviceModel.UNKNOWN) {
                            DeviceScanActivity.openControlScreen(DeviceScanActivity.this);
                        }
                    }
                }
            }
        }
    };
    /**
     * Holds a control-screen intent built while this screen was not on top; resumeAfterDialogs
     * starts it and clears it, but only if the link is still connected at that point.
     */
    private Intent pendingControlIntent;
    /**
     * Created in onCreate with uiHandler, so its version-check result arrives as message 0;
     * bondReceiver and the update dialog also call it to install or download the APK.
     */
    private UpdateChecker appUpdater;
    /**
     * Receives scan results while attached; stopScanTimer sets the scanner's listener to null, and
     * the timer task sets it back on every tick.
     */
    private final BleScanner.ScanListener scanListener = new BleScanner.ScanListener() {
        private void addNewDevice(BluetoothDevice device, byte[] data, int rssi) {
            // A new row stores the address, name, raw advertising bytes and first RSSI;
            // notifyDataSetChanged makes the ListView redraw it.
            getAdapter(DeviceScanActivity.this).addDevice(new BleDevice(device.getAddress(), device.getName(), data, rssi));
            getAdapter(DeviceScanActivity.this).notifyDataSetChanged();
        }

        // Updates the stored entry in place, so the row keeps its position and only its RSSI
        // changes.
        private void refreshRssi(BleDevice device, int rssi) {
            device.updateRssi(rssi);
            DeviceScanActivity.getAdapter(DeviceScanActivity.this).notifyDataSetChanged();
        }

        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanStarted() {
        }

        @Override
        public void onScanStopped() {
            // The callback may arrive off the main thread, so message 234 is used to stop the
            // pull-to-refresh spinner on the UI thread.
            getUiHandler(DeviceScanActivity.this).sendEmptyMessage(234);
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
            // The lookup, the add and the RSSI refresh run together on the UI thread because the
            // adapter backs the ListView.
            DeviceScanActivity.this.runOnUiThread(() -> {
                // Results are matched by MAC address, so repeated advertisements from one device
                // update a single row instead of adding duplicates.
                BleDevice bleDevice = DeviceScanActivity.getAdapter(DeviceScanActivity.this).findByAddress(device.getAddress());
                if (bleDevice == null) {
                    addNewDevice(device, data, rssi);
                    return;
                }
                // A disabled entry keeps its last RSSI and is not refreshed.
                if (!bleDevice.isEnabled()) return;
                refreshRssi(bleDevice, rssi);
            });
        }
    };
    private ListView listView;
    private DeviceListAdapter adapter;
    private BleDevice selectedDevice;
    /**
     * Registered in onStart and unregistered in onStop, so pairing, bond-state and download events
     * are handled only while this screen is started.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPrivacyAgreed()) return;
            boolean isTop = DeviceScanActivity.this.isActivityOnTop();
            LogUtils.logError("DeviceScanActivity", intent.getAction() + " ### isActivityInTop=" + isTop);
            if (isTop || DeviceScanActivity.this.canHandleInBackground()) {
                if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(intent.getAction())) {
                    // Set before anything else so the deferred services-discovered handler skips
                    // its work while pairing is in progress.
                    DeviceScanActivity.setPairing(DeviceScanActivity.this, true);
                    BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // A missing variant defaults to BluetoothDevice.ERROR and lands in the default
                    // branch of the switch below.
                    int pairingVariant = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", BluetoothDevice.ERROR);
                    // The log names the device selected in the list, or the device carried by the
                    // intent when none is selected.
                    String address = DeviceScanActivity.this.selectedDevice != null ? DeviceScanActivity.this.selectedDevice.getAddress() : device.getAddress();
                    String msg;
                    // The values 0 to 6 match Android's BluetoothDevice PAIRING_VARIANT_*
                    // constants; every variant is logged, and only the consent variant is answered
                    // here.
                    switch (pairingVariant) {
                        case 0:
                            msg = address + " PAIRING_VARIANT_PIN";
                            break;
                        case 1:
                            msg = address + " PAIRING_VARIANT_PASSKEY";
                            break;
                        case 2:
                            msg = address + " PAIRING_VARIANT_PASSKEY_CONFIRMATION";
                            break;
                        case 3:
                            msg = address + " PAIRING_VARIANT_CONSENT";
                            // Consent pairing is accepted automatically through the proxy; the
                            // other variants are only written to the logs.
                            BluetoothBondProxy.setPairingConfirmation(device, true);
                            break;
                        case 4:
                            msg = address + " PAIRING_VARIANT_DISPLAY_PASSKEY";
                            break;
                        case 5:
                            msg = address + " PAIRING_VARIANT_DISPLAY_PIN";
                            break;
                        case 6:
                            msg = address + " PAIRING_VARIANT_OOB_CONSENT";
                            break;
                        default:
                            msg = address + " Incorrect pairing type received, not showing any dialog";
                    }
                    // The same text goes both to logcat and to the file log that updateLogButton
                    // measures.
                    LogUtils.logError("DeviceScanActivity", msg);
                    FileLogger.writeLog(msg);
                } else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // The state is read from the device object, not from the broadcast's
                    // bond-state extra.
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_BONDING:
                            LogUtils.logInfo("DeviceScanActivity", "正在配对...");
                            FileLogger.writeLog("BOND_BONDING");
                            // Setting the bonding status with a 20000 ms delay arms
                            // timeoutRunnable, and the text it stores steers that runnable into
                            // its bond-cancel branch.
                            DeviceScanActivity.this.showStatus(R.string.BleUtils_bonding, 20000);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            LogUtils.logInfo("DeviceScanActivity", "完成配对");
                            FileLogger.writeLog("BOND_BONDED");
                            DeviceScanActivity.setPairing(DeviceScanActivity.this, false);
                            // If the link is still up after bonding, the service discovery that
                            // was skipped during pairing is run now; otherwise the progress dialog
                            // is closed and a fresh connection is started to the bonded address.
                            if (DeviceScanActivity.getBleProxy(DeviceScanActivity.this).isConnected()) {
                                DeviceScanActivity.retryServiceDiscovery(DeviceScanActivity.this);
                            } else {
                                DialogUtils.dismissProgress();
                                DeviceScanActivity.this.connectToDevice(device.getAddress());
                            }
                            break;
                        case BluetoothDevice.BOND_NONE:
                            LogUtils.logError("DeviceScanActivity", "BOND_NONE");
                            DeviceScanActivity.setPairing(DeviceScanActivity.this, false);
                            FileLogger.writeLog("BOND_NONE");
                            // The failure toast appears only while a progress dialog is showing,
                            // so a bond lost in the background does not produce one.
                            if (DialogUtils.isProgressShowing()) ToastUtils.showToastResId(getActivity(DeviceScanActivity.this), R.string.BleUtils_bond_failed);
                            DialogUtils.dismissProgress();
                            break;
                        default:
                            break;
                    }
                } else if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
                    // A finished download triggers installation of the APK that the update
                    // dialog's download started.
                    DeviceScanActivity.getAppUpdater(DeviceScanActivity.this).installApk();
                }
            }
        }
    };
    /**
     * Runs after the delay given to showStatus and picks its branch by comparing statusMessage
     * with the bonding and connecting strings. For example, connectToDevice shows "connecting"
     * with 5000 ms; if the link is still down 5 s later, a failure toast appears and disconnect3
     * is called. The progress dialog is dismissed in every branch.
     */
    private Runnable timeoutRunnable = new Runnable() {
        /**
         * Pairing and connection timeout.
         */
        @Override
        public void run() {
            if (DeviceScanActivity.this.getString(R.string.BleUtils_bonding).equals(DeviceScanActivity.getStatusMessage(DeviceScanActivity.this))) {
                ToastUtils.showToastResId(DeviceScanActivity.getActivity(DeviceScanActivity.this), R.string.BleUtils_bond_failed);
                LogUtils.logError("DeviceScanActivity", "配对超时->断开设备");
                // The bond that gets cancelled belongs to the device selected in the list, looked
                // up again by its address.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceScanActivity.getSelectedDevice(DeviceScanActivity.this).getAddress());
                BluetoothBondProxy.cancelBondProcess(device);
            } else if (DeviceScanActivity.this.getString(R.string.BleUtils_connecting).equals(DeviceScanActivity.getStatusMessage(DeviceScanActivity.this))) {
                if (!DeviceScanActivity.getBleProxy(DeviceScanActivity.this).isConnected()) {
                    ToastUtils.showToastResId(DeviceScanActivity.getActivity(DeviceScanActivity.this), R.string.BleUtils_conn_failed);
                    LogUtils.logError("DeviceScanActivity", "连接超时->断开设备");
                    DeviceScanActivity.getBleProxy(DeviceScanActivity.this).disconnect3();
                } else {
                    LogUtils.logInfo("DeviceScanActivity", "超时判断：已连接，没有超时");
                }
            }
            DialogUtils.dismissProgress();
        }
    };
    /**
     * Assigned to this activity in onCreate and used wherever a Context or Activity is passed to
     * helpers.
     */
    private Activity activity3;
    /**
     * The text of the last status passed to showStatus; timeoutRunnable compares against it by
     * string equality.
     */
    private String statusMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AnimTips animTips;
    /**
     * This field and the next two hold System.currentTimeMillis values; toControlActivity only
     * uses their differences.
     */
    private long connectedTime;
    private long connectStartTime;
    private long servicesDiscoveredTime;
    private LeProxy bleProxy;
    /**
     * The result of bindService in onCreate; onDestroy clears logs, unbinds and unregisters both
     * receivers only when this is true.
     */
    private boolean serviceRegistered;
    /**
     * Not null while periodic scan updates are running; startPeriodicScanUpdates will not create a
     * second timer while one exists.
     */
    private Timer timer;
    /**
     * Set by a pairing request or a successful createBondLe call, and cleared on BOND_BONDED or
     * BOND_NONE.
     */
    private boolean isPairing;

    //UI Handler Class to avoid Memory Leaks.
    private static class ActivityHandler extends Handler {
        /**
         * Read on each message; when the activity has been collected, the message is dropped.
         */
        WeakReference activityReference;

        ActivityHandler(WeakReference activityReference) {
            this.activityReference = activityReference;
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceScanActivity activity = (DeviceScanActivity) this.activityReference.get();
            if (activity == null) return;
            // Three codes are handled: 0 carries the update-check result (a Bundle flag plus an
            // AppVerInfo in obj), 233 is the periodic scan tick, and 234 reports that a scan
            // stopped.
            switch (msg.what) {
                case 0: {
                    Bundle data = msg.getData();
                    boolean check = data.getBoolean("extra_is_updatable");
                    // The flag is saved whether or not an update exists, so the "app_updatable"
                    // preference reflects the latest check.
                    PrefsUtils.putPrefBoolean(activity, "app_updatable", check);
                    if (check) {
                        // The root_id view is treated as a TipTextView whose dot marks that an
                        // update is available.
                        TipTextView newIcon = activity.findViewById(R.id.root_id);
                        newIcon.setDotVisible(true);
                        DeviceScanActivity.showUpdateDialogFor(activity, (AppVerInfo) msg.obj);
                    }
                    break;
                }
                case 233: {
                    // Passes the same 6000 ms as the timer period to the adapter on each tick.
                    DeviceScanActivity.getAdapter(activity).updateTimestamp(6000L);
                    // Scanning is switched on again on every tick, so a scan that stopped between
                    // ticks restarts.
                    DeviceScanActivity.applyScanning(activity, true);
                    break;
                }
                case 234: {
                    DeviceScanActivity.getSwipeRefreshLayout(activity).setRefreshing(false);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Called from onRefresh, onStop and the menu actions that leave for another scan screen.
     * Cancelling the timer stops the re-attach ticks, and clearing the listener keeps late results
     * out of the adapter.
     */
    private void stopScanTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        setScanning(false);
        scanner.setListener(null);
    }

    private void checkBleSupport() {
        // Without the LE feature the activity shows a toast and finishes; onCreate still runs the
        // steps that follow this call.
        if (!this.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            ToastUtils.showToastResId(this, R.string.ttc_no_ble);
            finish();
        }
    }

    private void updateLogButton() {
        DeviceScanActivity outerThis = this;
        // The log file sits in the app cache directory, and its size decides whether the tip is
        // shown.
        String path = outerThis.getApplicationContext().getCacheDir().getAbsolutePath() + "/log-ttc-ble.txt";
        File fLog = new File(path);
        long mFileLength = fLog.length();
        // 10485760 bytes is 10 × 1024 × 1024, i.e. 10 MiB; File.length returns 0 for a missing
        // file, so a missing log hides the tip.
        if (mFileLength > 10485760L) {
            // While the file is over the limit, tapping the tip opens the log viewer.
            outerThis.animTips.setOnClickListener((v) -> {
                outerThis.openLog(v);
            });
            outerThis.animTips.showMessageRes(R.string.msg_log_too_large, false);
        } else {
            outerThis.animTips.setOnClickListener(null);
            outerThis.animTips.hide();
        }
    }

    /**
     * These static helpers read and write private state and call private methods for the anonymous
     * receivers, listeners and the static handler class.
     */
    static DeviceModel getModelNumber(DeviceScanActivity activity) {
        return activity.modelNumber;
    }

    private void connectToDevice(String address) {
        // The start time is taken before connectDirect, so the connect time measured later covers
        // the whole attempt.
        this.connectStartTime = System.currentTimeMillis();
        this.bleProxy.connectDirect(address);
        // Arms a 5000 ms connecting timeout through timeoutRunnable.
        this.showStatus(R.string.BleUtils_connecting, 5000);
    }

    static Activity getActivity(DeviceScanActivity activity) {
        return activity.activity3;
    }


    static BleDevice getSelectedDevice(DeviceScanActivity activity) {
        return activity.selectedDevice;
    }

    /**
     * Runs after the privacy dialog is dismissed, or straight from onResume when no dialog is
     * needed. It starts the permission flow and refreshes the log tip. A deferred control intent
     * is started only while connected; otherwise it stays pending.
     */
    private void resumeAfterDialogs() {
        this.dismissAlerts();
        this.updateLogButton();
        if (this.pendingControlIntent != null) {
            if (this.bleProxy.isConnected()) {
                startActivity(this.pendingControlIntent);
                this.pendingControlIntent = null;
            }
        }
    }

    /**
     * Called 300 ms after discovery, or after bonding finishes on a live link. It resolves
     * characteristics, requests a connection interval and asks for the Model Number. The reply
     * path in gattReceiver and the 1500 ms check below decide who opens the control screen.
     */
    private void handleServicesDiscovered() {
        if (this.bleProxy.isConnected()) {

            bleProxy.resolveCharacteristics();
            bleProxy.requestConnInterval();

            // Read the Model Number String.
            modelNumber = DeviceModel.UNKNOWN;
            // If the request cannot be sent, the control screen is opened at once with an UNKNOWN
            // model.
            if (!bleProxy.sendRequest(DeviceInfoType.Model_Number)) {
                LogUtils.logError("DeviceScanActivity", "handleServicesDiscovered() - 读取模组型号失败");
                toControlActivity();
                return;
            }
            // If a known model arrives after 400 ms, gattReceiver opens the screen, and this check
            // then sees a model and does nothing. With no reply, the screen opens here with
            // UNKNOWN. If the link dropped, nothing opens.
            uiHandler.postDelayed(() -> {
                // If no model number arrived, go on without it.
                if (bleProxy.isConnected()) {
                    if (modelNumber == DeviceModel.UNKNOWN) {
                        LogUtils.logError("DeviceScanActivity", "handleServicesDiscovered() - 1.5秒后仍未获取到模组型号");
                        toControlActivity();
                        return;
                    }
                } else {
                    LogUtils.logError("DeviceScanActivity", "handleServicesDiscovered() - 1.5秒后设备已断开！");
                    return;
                }
            }, 1500);
        } else {
            LogUtils.logError("DeviceScanActivity", "handleServicesDiscovered() - 设备已断开！");
        }
    }

    private void initViews() {
        this.animTips = findViewById(R.id.anim_tips);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh runs onRefresh; the spinner is cleared later by message 234 when the
        // scanner reports it stopped.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            DeviceScanActivity.this.onRefresh();
        });

        listView = findViewById(R.id.ipc_listview);
        // The adapter is created here, before any scan result can arrive, because scanListener and
        // the handler ticks use it directly.
        adapter = new DeviceListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        View parentView = findViewById(R.id.root_id);
        // The root_id tip view starts hidden.
        parentView.setVisibility(View.GONE);

        // The tip icon opens the user guide.
        View child = findViewById(R.id.tip_icon_id);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceScanActivity.this.startActivity(new Intent(DeviceScanActivity.getActivity(DeviceScanActivity.this), UserGuideActivity.class));
            }
        });
    }

    private void openLog(View view) {
        startActivity(new Intent(this.activity3, TxtActivity.class));
    }

    private void onRefresh() {
        // The list is emptied first, scanning is stopped, and then the permission flow is started
        // again.
        this.adapter.clearDevices();
        this.stopScanTimer();
        this.dismissAlerts();
    }

    private void onRationaleDismissed(PrivacyDialog dialog) {
        // The dialog is closed before the resume steps run, which stand in for the onResume work
        // this dialog held back.
        dialog.dismiss();
        this.resumeAfterDialogs();
    }

    /**
     * These LeProxy actions arrive through LocalBroadcastManager, so only broadcasts sent inside
     * this app reach gattReceiver.
     */
    private IntentFilter createGattFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction("LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction("LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("LeProxy.ACTION_DATA_AVAILABLE");
        return filter;
    }

    private IntentFilter createBondFilter() {
        IntentFilter filter = new IntentFilter();
        // SYSTEM_HIGH_PRIORITY is the top of the range apps are meant to use.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // The download-complete action shares this filter, so APK installs start only while this
        // screen is started.
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        return filter;
    }

    private void setScanning(boolean z) {
        // Invalidating the menu makes the system rebuild it through onCreateOptionsMenu after each
        // scanning change.
        this.scanner.setScanning(z);
        this.invalidateOptionsMenu();
    }

    private void showUpdateDialog(AppVerInfo info) {
        // The "show_app_update_dialog" preference defaults to true; once it is false, update
        // checks no longer show this dialog.
        boolean show = PrefsUtils.getPrefBoolean(this.activity3, "show_app_update_dialog", true);
        if (show) {
            @SuppressLint("StringFormatMatches") String checkLabel = this.getString(R.string.msg_check_update, info.versionName);
            final CheckDialog dialog = new CheckDialog(activity3);
            dialog.setCancelable(false);
            // onConfirm stores the checkbox state as the new preference; onCancel sets it back to
            // true and starts downloading the offered version.
            dialog.setMessageRes(R.string.msg_app_updatable).setCheckLabel(checkLabel).setListener(new CheckDialog.CheckDialogListener() {
                @Override
                public void onConfirm(CheckDialog dialog, boolean isChecked) {
                    PrefsUtils.putPrefBoolean(DeviceScanActivity.getActivity(DeviceScanActivity.this), "show_app_update_dialog", isChecked);
                }

                @Override
                public void onCancel(CheckDialog dialog) {
                    PrefsUtils.putPrefBoolean(DeviceScanActivity.getActivity(DeviceScanActivity.this), "show_app_update_dialog", true);
                    DeviceScanActivity.getAppUpdater(DeviceScanActivity.this).startDownload(info);
                }
            }).show();
        }
    }

    private void dismissAlerts() {
        // The only work here is to start PermissionHelper's permission request.
        PermissionHelper.requestPermissions(this);
    }

    private void startPeriodicScanUpdates() {
        if (timer == null) {
            timer = new Timer();
            // The first tick comes after 100 ms and then every 6000 ms on the Timer's own thread;
            // the adapter and scanning changes are handed to the main thread through message 233.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DeviceScanActivity.getScanner(DeviceScanActivity.this).setListener(DeviceScanActivity.getScanCallback(DeviceScanActivity.this));
                    DeviceScanActivity.getUiHandler(DeviceScanActivity.this).sendEmptyMessage(233);
                }
            }, 100L, 6000L);
        }
    }

    private void toControlActivity() {
        // Any queued bonding or connecting timeout is dropped first, so it cannot dismiss progress
        // or disconnect after the hand-off.
        uiHandler.removeCallbacks(timeoutRunnable);
        DialogUtils.dismissProgress();

        // Check the service UUIDs to choose the control screen.
        boolean isGeneralStyle = false;
        if (selectedDevice != null) {
            List<ParcelUuid> uuids = selectedDevice.getKeyInfo().getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    // Characters 4 to 7 of a UUID string are the 16-bit short ID, e.g.
                    // "00002000-0000-1000-8000-00805f9b34fb" gives "2000", which selects
                    // GeneralActivity.
                    String idx = uuid.toString().substring(4, 8);
                    if (idx.equals("2000")) {
                        isGeneralStyle = true;
                        break;
                    }
                }
            }
        }

        Intent intent = new Intent(this, ControlActivity.class);
        if (isGeneralStyle) {
            intent.setClass(this, GeneralActivity.class);
        } else {
            intent.setClass(this, ControlActivity.class);
            // For example, start 1000, connected 1800 and services 2300 give 800 ms to connect,
            // 500 ms to discover and 1300 ms in total.
            long connectTime = this.connectedTime - this.connectStartTime;
            long servicesDiscoveredTime = this.servicesDiscoveredTime - this.connectedTime;
            long totalTime = this.servicesDiscoveredTime - this.connectStartTime;
            LogUtils.logInfo("DeviceScanActivity", "发起连接到发现服务用时：" + totalTime + "ms\n" +
                    "发起连接到建立连接用时：" + connectTime + "ms\n" +
                    "建立连接到发现服务用时：" + servicesDiscoveredTime + "ms");

            Bundle extras = new Bundle();
            extras.putLong("extra_connect_time", connectTime);
            extras.putLong("extra_services_discovered_time", servicesDiscoveredTime);
            extras.putLong("extra_total_time", totalTime);
            intent.putExtras(extras);
        }

        // The address is both passed to the control screen and saved under "device_address".
        intent.putExtra("LeProxy.EXTRA_DEVICE_ADDRESS", selectedDevice.getAddress());
        intent.putExtra("LeProxy.EXTRA_MODEL_NUMBER", modelNumber);
        PrefsUtils.putPrefString(this, "device_address", selectedDevice.getAddress());
        Log.e("DeviceScanActivity", "toControlActivity() - " + intent.getComponent().getClassName());
        // Start later if this screen is not on top.
        if (isActivityOnTop()) {
            startActivity(intent);
        } else {
            pendingControlIntent = intent;
        }
    }

    static boolean isPairing(DeviceScanActivity activity) {
        return activity.isPairing;
    }

    static DeviceListAdapter getAdapter(DeviceScanActivity activity) {
        return activity.adapter;
    }

    static Handler getUiHandler(DeviceScanActivity activity) {
        return activity.uiHandler;
    }

    static LeProxy getBleProxy(DeviceScanActivity activity) {
        return activity.bleProxy;
    }

    static BleScanner getScanner(DeviceScanActivity activity) {
        return activity.scanner;
    }


    static void setPairing(DeviceScanActivity activity, boolean isPairing) {
        activity.isPairing = isPairing;
    }

    static void setConnectedTime(DeviceScanActivity activity, long connectedTime) {
        activity.connectedTime = connectedTime;
    }

    static void setSelectedDevice(DeviceScanActivity activity, BleDevice device) {
        activity.selectedDevice = device;
    }

    static void setModelNumber(DeviceScanActivity activity, DeviceModel model) {
        activity.modelNumber = model;
    }

    static void setServicesDiscoveredTime(DeviceScanActivity activity, long time) {
        activity.servicesDiscoveredTime = time;
    }

    static void connectDevice(DeviceScanActivity activity, String address) {
        activity.connectToDevice(address);
    }

    static String getStatusMessage(DeviceScanActivity activity) {
        return activity.statusMessage;
    }

    static void retryServiceDiscovery(DeviceScanActivity activity) {
        activity.handleServicesDiscovered();
    }

    static SwipeRefreshLayout getSwipeRefreshLayout(DeviceScanActivity activity) {
        return activity.swipeRefreshLayout;
    }

    static void applyScanning(DeviceScanActivity activity, boolean z) {
        activity.setScanning(z);
    }

    static void showUpdateDialogFor(DeviceScanActivity activity, AppVerInfo versionInfo) {
        activity.showUpdateDialog(versionInfo);
    }

    static void openControlScreen(DeviceScanActivity activity) {
        activity.toControlActivity();
    }

    static BleScanner.ScanListener getScanCallback(DeviceScanActivity activity) {
        return activity.scanListener;
    }

    static UpdateChecker getAppUpdater(DeviceScanActivity activity) {
        return activity.appUpdater;
    }

    /**
     * A tap stops scanning and records the device. With "create_bond" on (default false) and no
     * existing bond, bonding starts, and connecting waits for BOND_BONDED. If createBondLe returns
     * false, isPairing stays false and no connection is started.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceScanActivity.this.setScanning(false);
            BleDevice device = DeviceScanActivity.getAdapter(DeviceScanActivity.this).getItem(position);
            DeviceScanActivity.this.selectedDevice = device;

            boolean autoBond = PrefsUtils.getPrefBoolean(DeviceScanActivity.getActivity(DeviceScanActivity.this), "create_bond", false);
            if (autoBond) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice remoteDevice = adapter.getRemoteDevice(device.getAddress());
                if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    DeviceScanActivity.this.connectToDevice(device.getAddress());
                } else {
                    boolean bondResult = BluetoothBondProxy.createBondLe(remoteDevice);
                    DeviceScanActivity.setPairing(DeviceScanActivity.this, bondResult);
                }
            } else {
                DeviceScanActivity.this.connectToDevice(device.getAddress());
            }
        }
    };

    /**
     * This callback and the next one are location-permission results; a plain denial is only
     * logged.
     */
    public void onLocationDenied() {
        Log.e("DeviceScanActivity", "onLocationDenied()");
    }

    public void onLocationNeverAskAgain() {
        Log.e("DeviceScanActivity", "onLocationNeverAskAgain()");
        // After "never ask again" the user gets showPermissionDialog instead of a system prompt.
        this.showPermissionDialog();
    }

    public void startScanWithPermission() {
        BaseActivity activity = this;
        // The permission request and the periodic scan start only when ensurePermissions returns
        // true; the callback begins the timer.
        boolean b = BleScanner.ensurePermissions(activity);
        if (b) {
            BleScanner.requestPermissions(activity, () -> {
                startPeriodicScanUpdates();
            });
        }
    }

    public void showStatus(int resId, int delay) {
        // The text is stored before the dialog is shown so timeoutRunnable can tell which step
        // timed out; a delay of zero or less arms no timeout.
        this.statusMessage = this.getString(resId);
        DialogUtils.showProgress(this, resId);
        if (delay > 0) {
            // Each call with a positive delay queues this same runnable again; pending copies are
            // removed only in toControlActivity, so an earlier timeout can still fire after a
            // later status was shown.
            this.uiHandler.postDelayed(timeoutRunnable, delay);
        }
    }

    public void showRationaleForLocation(PermissionRequest request) {
        Log.e("DeviceScanActivity", "showRationaleForLocation()");
        // The positive button lets the pending request go ahead and the negative one cancels it.
        this.showConfirmDialog(2131821039, 2131821079, (dialog, which) -> request.proceed(), (dialog, which) -> request.cancel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result for request code 233 closes this screen; any other request code goes
        // to the superclass.
        if (requestCode == 233) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes before any setup.
        // serviceRegistered then stays false, so onDestroy skips the unbind and unregister steps.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.ttc_activity_device_scan);
        activity3 = this;
        this.bleProxy = LeProxy.getInstance(this);
        // UpdateChecker gets uiHandler, so its result reaches ActivityHandler as message 0.
        this.appUpdater = new UpdateChecker(this, uiHandler);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.mipmap.ic_launcher);
        actionBar.setDisplayShowTitleEnabled(true);
        CharSequence versionName = UpdateChecker.getAppVersionName(this);
        actionBar.setSubtitle(versionName);

        this.checkBleSupport();
        this.initViews();

        Intent intent = new Intent(this, BleService.class);
        // The boolean result, not the later connection callback, decides whether onDestroy cleans
        // up.
        this.serviceRegistered = this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        LogUtils.logError("DeviceScanActivity", "isServiceRegistered=" + serviceRegistered);

        // The flag is reset on every create and set again only by a new message 0.
        PrefsUtils.putPrefBoolean(this.activity3, "app_updatable", false);
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(Intent.ACTION_SCREEN_ON);
        appFilter.addAction(Intent.ACTION_SCREEN_OFF);
        appFilter.addAction(Intent.ACTION_USER_PRESENT);
        // The overload with RECEIVER_NOT_EXPORTED exists from API 33; older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.screenReceiver, appFilter);
        } else {
            this.registerReceiver(this.screenReceiver, appFilter, RECEIVER_NOT_EXPORTED);
        }

        // Unlike bondReceiver, this stays registered from create to destroy, which is why it
        // checks isActivityOnTop itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, this.createGattFilter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.ttc_ble_scan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unbind and both unregister calls are skipped when the bind in onCreate failed.
        if (this.serviceRegistered) {

            this.bleProxy.clearLogs();
            this.unbindService(this.serviceConnection);
            this.unregisterReceiver(this.screenReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.gattReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_sort: {
                this.adapter.sortDevices();
                // After sorting, the list scrolls to the first row when it has any.
                if (this.adapter.getCount() > 0) {
                    this.listView.setSelection(0);
                }
                break;
            }
            case R.id.action_preferences: {
                PreferencesActivity.start(this);
                break;
            }
            case R.id.action_beacon: {
                stopScanTimer();
                startActivity(new Intent(this, BeaconScanActivity.class));
                break;
            }
            case R.id.action_ipc: {
                stopScanTimer();
                // LeDeviceScanActivity.controlActivityClass is a static setting, written before
                // launch to choose which control screen that scan screen opens.
                LeDeviceScanActivity.controlActivityClass = LargeMtuActivity.class;
                startActivity(new Intent(this, LeDeviceScanActivity.class));
                break;
            }
            case R.id.action_salver: {
                // Scanning is not stopped here; onStop stops it once this screen is covered.
                startActivity(new Intent(this, SlaverActivity.class));
                break;
            }
            case R.id.action_general: {
                stopScanTimer();
                LeDeviceScanActivity.controlActivityClass = DeviceControlActivity.class;
                startActivity(new Intent(this, LeDeviceScanActivity.class));
                break;
            }
            case R.id.action_log: {
                startActivity(new Intent(this, TxtActivity.class));
                break;
            }
        }
        // Every item is reported as handled, including ids that match no case.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1006) {
            // For request code 1006 the result is forwarded only when exactly two permissions and
            // two results came back; other codes go to PermissionHelper.
            if (permissions.length == 2 && grantResults.length == 2) {
                app.ble.scan.BleScanner.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            }
        } else {
            PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the privacy dialog is shown, resumeAfterDialogs waits for its dismiss callback
        // instead of running now.
        boolean showIfNeeded = PrivacyDialog.showIfNeeded(this, (d) -> this.onRationaleDismissed(d));
        if (!showIfNeeded) this.resumeAfterDialogs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.logInfo("DeviceScanActivity", "onStart()");
        IntentFilter filter = createBondFilter();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // This registration is paired with the unregister in onStop.
            this.registerReceiver(bondReceiver, filter);
        } else {
            this.registerReceiver(bondReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logWarn("DeviceScanActivity", "onStop()");
        // Leaving the screen closes any privacy dialog and stops the scan timer before
        // bondReceiver is removed.
        PrivacyDialog.dismissInstance();
        stopScanTimer();
        this.unregisterReceiver(this.bondReceiver);
    }

    /**
     * Only writes screen-on, screen-off and user-present events to the file log, so screen changes
     * show up alongside the connection events.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                FileLogger.writeLog("Screen on");
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                FileLogger.writeLog("Screen off");
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                FileLogger.writeLog("User present");
            }
        }
    };
}
