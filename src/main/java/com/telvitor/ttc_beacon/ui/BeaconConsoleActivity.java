/*
 * Runs the tabbed beacon console: it tracks the BLE connection through local broadcasts and gates
 * the session behind a hex password check. When services are discovered, or the device is already
 * connected at creation, the password dialog opens and the countdown starts. Submitting the dialog
 * writes the password to the device and starts a 3-second timeout. A later registration-data
 * broadcast whose leading bytes equal the submitted bytes saves the password, closes the dialog
 * and stops the timer. Disconnect, error and connect-timeout broadcasts reset the flag, dialog,
 * timer, tip and menu.
 */
package com.telvitor.ttc_beacon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseTabActivity;
import app.beacon.ui.BeaconFwUpdateDialog;
import app.beacon.ui.BeaconParamsFragment;
import app.beacon.ui.BleSendFragment;
import app.device.BeaconField;
import app.util.HexUtil;
import app.res.ArrayRes;
import app.res.IdRes;
import app.res.ResourceIdsB;
import app.res.StringRes;
import app.update.FileLogger;
import app.update.HexInputWatcher;
import app.util.ToastUtils;
import ble.DeviceModel;
import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;
import dialog.InputDialog;

import com.telvitor.base_lib.ui.TxtActivity;
import com.telvitor.base_lib.widgets.TimerView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Beacon参数配置主页面。
 * 功能：连接/断开设备、密码校验、Tab切换。
 */
public class BeaconConsoleActivity extends BaseTabActivity {

    /**
     * Shared session from BeaconLeManager.getInstance; connect, disconnect, isConnected and the
     * password write all go through it.
     */
    private BeaconLeManager beaconSession;

    /**
     * Started when the password dialog is first offered and stopped by any disconnect-type
     * broadcast.
     */
    private TimerView countdownView;
    /**
     * Created lazily on the first showPasswordDialog call and reused, so later calls only refill
     * its text and show it again.
     */
    private InputDialog passwordDialog;
    /**
     * Read from preferences in onCreate and used only by the connect menu item.
     */
    private String deviceAddress;
    /**
     * Non-null only while a password check is pending; startTimeout won't start a second one, and
     * the timeout task compares itself against this field to know whether it was stopped.
     */
    private Timer timeoutTimer;
    /**
     * Becomes true only after an echo matched the submitted password; while true, later echoes are
     * not compared and new submissions start no timeout. Disconnect-type broadcasts reset it to
     * false.
     */
    private boolean awaitingPassword;
    /**
     * Bytes last submitted from the dialog, compared against the echoed registration data; null
     * until the first submission.
     */
    private byte[] password;


    // --- 动作分发 ---
    private final BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Actions are matched as literal strings; any other action passes through the switch
            // without effect.
            switch (intent.getAction()) {
                case ".util.BeaconLeProxy.ACTION_SERVICES_DISCOVERED":
                    tipsView.hide();
                    // 刷新菜单
                    invalidateOptionsMenu();
                    // Prefills the dialog with the last password that passed a check.
                    showPasswordDialog(BeaconPreferences.getLoginPassword(activity));
                    countdownView.start();
                    break;
                case ".util.BeaconLeProxy.ACTION_CONNECT_ERROR":
                case ".util.BeaconLeProxy.ACTION_CONNECT_TIMEOUT":
                case ".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED":
                    // Clearing the flag means the next connection must pass the password check
                    // again.
                    awaitingPassword = false;
                    dismissPasswordDialog();
                    stopTimeoutTimer();
                    tipsView.showMessageRes(StringRes.gatt_disconnect, false);
                    invalidateOptionsMenu();
                    countdownView.stop();
                    break;
                case ".util.BeaconLeProxy.ACTION_REG_DATA":
                    // 密码校验：接收反馈后验证
                    try {
                        byte[] data = intent.getByteArrayExtra(".util.BeaconLeProxy.EXTRA_DATA");
                        // Once a check has passed, later echoes are ignored.
                        if (awaitingPassword) {
                            break;
                        }
                        // Payloads shorter than the password field are dropped; longer ones are
                        // cut to its length, so only the leading bytes count. For example, with a
                        // 6-byte field and 10 bytes received, bytes 0 to 5 are compared.
                        if (data.length < BeaconField.password.length) {
                            break;
                        }
                        byte[] check = new byte[BeaconField.password.length];
                        System.arraycopy(data, 0, check, 0, BeaconField.password.length);
                        // Arrays.equals is false while password is still null, so an echo arriving
                        // before any submission takes the mismatch path.
                        if (Arrays.equals(password, check)) {
                            // 回显正确，更新偏好设置为该密码
                            String realPassword = HexUtil.byteArrayToHex(check);
                            // Spaces are stripped from the hex text before saving, so the stored
                            // value matches the unspaced hex the dialog accepts.
                            BeaconPreferences.setLoginPassword(activity, realPassword.replace(" ", ""));
                            dismissPasswordDialog();
                            awaitingPassword = true;
                            ToastUtils.showToastResId(activity, StringRes.beacon_password_ok);
                            stopTimeoutTimer();
                        } else {
                            // 密码不匹配提示
                            showWrongPasswordError();
                        }
                    } catch (Exception e) {
                        // Any exception in this branch, including one from a missing data extra,
                        // is only printed, and the broadcast is otherwise ignored.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Calling it with no timer pending does nothing, so every reset path can call it
     * unconditionally.
     */
    private void stopTimeoutTimer() {
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
    }

    /**
     * Starts a connection to the saved address; the connecting tip is shown only when connect
     * returns true.
     */
    private void showSavedDeviceStatus() {
        if (beaconSession.connect(deviceAddress, false)) {
            tipsView.showMessageRes(StringRes.connecting, true);
        }
    }

    private void dismissPasswordDialog() {
        // The null check covers the case where the dialog was never created.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
    }

    /**
     * Reports a mismatch only while a check is pending, so a wrong echo after the timeout, or with
     * no submission, shows nothing. Stopping the timer here also suppresses the timeout toast.
     */
    private void showWrongPasswordError() {
        if (timeoutTimer != null) {
            ToastUtils.showToastResId(activity, StringRes.invalid_password);
            stopTimeoutTimer();
        }
    }

    /**
     * Builds the action-bar subtitle from the stored model string.
     */
    private String getBeaconModelTitle() {
        String model = BeaconPreferences.getModelNumberString(this);
        DeviceModel type = DeviceModel.fromName(model);
        String title = type.toString();
        try {
            int index;
            switch (type) {
                case Telink:
                case CC2541:
                case CC2640_R2:
                case CC2640:
                    // Takes the single digit right after '#' as major and the digit two places
                    // further on as minor; the character between them is skipped. For a suffix
                    // "#1.2", major is 1 and minor is 2, and because minor > 1 the beacona_plus
                    // string is used.
                    index = model.indexOf('#');
                    int major = Integer.parseInt(model.substring(index + 1, index + 2));
                    int minor = Integer.parseInt(model.substring(index + 3, index + 4));
                    if (minor > 1) {
                        title = getString(StringRes.beacona_plus, type.toString(), major, minor);
                    } else {
                        title = getString(StringRes.beacona, type.toString(), major, minor);
                    }
            }
        } catch (Exception e) {
            // 型号格式无法解析时使用型号名称
            FileLogger.logWarn(tag, "解析Beacon型号时发生异常：" + title);
        }
        // If the digits are missing or not numeric, the substring or parse call throws and title
        // stays the plain type name.
        return title;
    }

    /**
     * Does nothing while the firmware-update dialog flag is set.
     */
    private void showPasswordDialog(String pwd) {
        if (BeaconFwUpdateDialog.showing) {
            return;
        }
        if (passwordDialog == null) {
            // Built once; input goes through the hex watcher limited to 12 characters, and
            // setCancelable(false) stops back presses and outside touches from closing it.
            passwordDialog = new InputDialog(this)
                    .setTextWatcher(new HexInputWatcher(this, null, 0, 12, null))
                    .setTitleRes(StringRes.beacon_password_label)
                    .setInputListener(new InputDialog.InputListener() {
                        @Override
                        public void onInput(InputDialog dialog, String text) {
                            // Exactly 12 characters are required; any other length gets a toast
                            // and nothing is written.
                            if (text.length() != 12) {
                                ToastUtils.showToastResId(activity, StringRes.invalid_password_max);
                                return;
                            }
                            byte[] pwdArray = HexUtil.hexToByteArray(text);
                            password = pwdArray;
                            // The reply to this write is checked in the receiver's
                            // registration-data branch.
                            beaconSession.writeCommandAndRegistration(BeaconField.password, pwdArray);
                            // After a check has passed, resubmissions are still written but start
                            // no timeout.
                            if (!awaitingPassword) {
                                startTimeout();
                            }
                        }
                    });
            passwordDialog.setCancelable(false);
        }
        // Refills the text on each call, replacing whatever was typed before.
        passwordDialog.setInputText(pwd).show();
    }

    /**
     * 启动密码校验超时计时
     */
    private void startTimeout() {
        // A pending timer is not restarted, so repeated submissions within 3 s share the first
        // deadline.
        if (timeoutTimer == null) {
            final Timer timer = new Timer();
            timeoutTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, so the check is posted to the UI thread. It is
                    // skipped if this timer was already stopped, and no toast is shown if the echo
                    // already matched.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the timer was stopped or replaced while this runnable waited, it
                            // does nothing.
                            if (timeoutTimer != timer) {
                                return;
                            }
                            if (!awaitingPassword) {
                                ToastUtils.showToastResId(activity, StringRes.password_handshake_failed);
                            }
                            stopTimeoutTimer();
                        }
                    });
                }
            }, 3000);
        }
    }

    @Override
    protected void setupTabs() {
        // Tab titles come from a resource array; index 0 gets BleSendFragment and index 1 gets
        // BeaconParamsFragment, while any further titles are not added.
        String[] tabtitle = getResources().getStringArray(ArrayRes.console_tabs);
        for (int i = 0; i < tabtitle.length; i++) {
            final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabtitle[i]);
            tabSpec.setIndicator(tabtitle[i]);
            switch (i) {
                case 0:
                    tabHost.addTab(tabSpec, BleSendFragment.class, null);
                    break;
                case 1:
                    tabHost.addTab(tabSpec, BeaconParamsFragment.class, null);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen also drops the BLE connection.
        super.onBackPressed();
        beaconSession.disconnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 页面常亮
        setTitle(StringRes.beacon_console);
        // The subtitle is computed once, at creation.
        getSupportActionBar().setSubtitle(getBeaconModelTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 注册广播接收
        LocalBroadcastManager.getInstance(this).registerReceiver(beaconReceiver, BeaconLeManager.createIntentFilter());

        this.beaconSession = BeaconLeManager.getInstance(this);
        this.deviceAddress = BeaconPreferences.getDeviceAddress(this);
        this.countdownView = findViewById(IdRes.timer);
        countdownView.setVisibility(View.VISIBLE);
        // Clears a flag that may still be set, so showPasswordDialog is not suppressed on this
        // screen.
        BeaconFwUpdateDialog.showing = false;
        // Repeats the services-discovered steps for a device that is already connected when the
        // screen opens.
        if (beaconSession.isConnected()) {
            // 已连接时直接弹出密码框
            showPasswordDialog(BeaconPreferences.getLoginPassword(this));
            countdownView.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 根据连接状态显示连接/断开菜单项
        getMenuInflater().inflate(ResourceIdsB.FIRST_ID, menu);
        // Exactly one of connect and disconnect is visible; the invalidateOptionsMenu calls in the
        // receiver rebuild this menu.
        menu.findItem(IdRes.menu_connect).setVisible(!beaconSession.isConnected());
        menu.findItem(IdRes.menu_disconnect).setVisible(beaconSession.isConnected());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancels any pending check and closes the dialog before the receiver is unregistered.
        stopTimeoutTimer();
        dismissPasswordDialog();
        // 注销广播接收
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that match none of these ids only reach the superclass.
        if (IdRes.menu_connect == item.getItemId()) {
            // 主动请求新连接
            showSavedDeviceStatus();
        } else if (IdRes.menu_disconnect == item.getItemId()) {
            beaconSession.disconnect();
        } else if (IdRes.menu_feedback == item.getItemId()) {
            startActivity(new Intent(this, TxtActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

}
