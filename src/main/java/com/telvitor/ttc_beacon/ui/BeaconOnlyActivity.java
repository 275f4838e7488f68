/*
 * Runs a single-page variant of the beacon console: the tab host in the shared layout is hidden,
 * and only BeaconParamsFragment is placed in the container. Connection state arrives as local
 * broadcasts. Services-discovered hides the tip and starts the countdown, a model-number broadcast
 * opens the hex password dialog, and disconnect-type broadcasts reset the check. Submitting a
 * 12-character password writes it and starts a 3-second timeout. A registration-data echo whose
 * leading bytes equal the submitted bytes saves the password, closes the dialog and stops the
 * timer through markPasswordRequired.
 */
package com.telvitor.ttc_beacon.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseActivity;
import app.beacon.ui.BeaconFwUpdateDialog;
import app.beacon.ui.BeaconParamsFragment;
import app.device.BeaconField;
import app.util.HexUtil;
import app.res.IdRes;
import app.res.LayoutRes;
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
import com.telvitor.base_lib.widgets.AnimTips;
import com.telvitor.base_lib.widgets.TimerView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 单页版Beacon参数配置Activity。
 * 与 BeaconConsoleActivity 类似，但只展示参数页面。
 */
public final class BeaconOnlyActivity extends BaseActivity {

    /**
     * May be null if the layout has no timer view, hence the null checks at each use.
     */
    private TimerView countdownView;
    /**
     * Created lazily by showPasswordDialog and reused on later calls.
     */
    private InputDialog passwordDialog;
    /**
     * True only after an echo matched; while true, echoes are ignored and submissions start no
     * timeout. Disconnect-type broadcasts reset it.
     */
    private boolean awaitingPassword;
    /**
     * Non-null only while a check is pending; the timeout task uses it to tell whether it was
     * stopped.
     */
    private Timer timeoutTimer;
    /**
     * Obtained at construction, before onCreate runs, from the shared BeaconLeManager instance.
     */
    private final BeaconLeManager beaconSession = BeaconLeManager.getInstance(this);
    /**
     * Taken in onCreate from the launching intent's address extra rather than from preferences, so
     * it is null if that extra is absent.
     */
    private String deviceAddress;
    /**
     * Last submitted bytes, compared with the echoed data; null until the first submission.
     */
    private byte[] password;

    // --- 动作分发 ---
    private final BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            intent.getStringExtra(".util.BeaconLeProxy.EXTRA_ADDRESS");
            String action = intent.getAction();
            // A null action is ignored before the switch.
            if (action == null)
                return;
            switch (action) {
                case ".util.BeaconLeProxy.ACTION_SERVICES_DISCOVERED":
                    ((AnimTips) findViewById(IdRes.tipsview)).hide();
                    // 刷新菜单
                    invalidateOptionsMenu();
                    // The countdown starts here, but in this class the dialog waits for the
                    // model-number broadcast.
                    if (countdownView != null) {
                        countdownView.start();
                    }
                    break;
                case ".util.BeaconLeProxy.ACTION_CONNECT_ERROR":
                case ".util.BeaconLeProxy.ACTION_CONNECT_TIMEOUT":
                case ".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED":
                    // Clearing the flag forces a new password check on the next connection.
                    awaitingPassword = false;
                    dismissPasswordDialog();
                    stopTimeoutTimer();
                    ((AnimTips) findViewById(IdRes.tipsview)).showMessageRes(StringRes.gatt_disconnect, false);
                    invalidateOptionsMenu();
                    if (countdownView != null) {
                        countdownView.stop();
                    }
                    break;
                // Unlike the tabbed console, the password dialog opens only after the model number
                // has been read.
                case ".util.BeaconLeProxy.ACTION_MODEL_NUMBER":
                    // 读取到型号后显示密码输入框
                    showPasswordDialog(BeaconPreferences.getLoginPassword(activity));
                    break;
                case ".util.BeaconLeProxy.ACTION_REG_DATA":
                    // 密码校验：收到回读数据后进行比对
                    try {
                        byte[] data = intent.getByteArrayExtra(".util.BeaconLeProxy.EXTRA_DATA");
                        // return ends onReceive, which has the same effect as break here; once a
                        // check has passed, echoes are not compared.
                        if (awaitingPassword)
                            return;
                        // Payloads shorter than the password field are dropped; only the leading
                        // field-length bytes are compared.
                        if (data.length < BeaconField.password.length)
                            return;
                        byte[] check = new byte[BeaconField.password.length];
                        System.arraycopy(data, 0, check, 0, BeaconField.password.length);
                        // False while password is null, so an echo that arrives before any
                        // submission goes to the mismatch path.
                        if (Arrays.equals(password, check)) {
                            // 回显正确，更新偏好设置为该密码并关闭密码框
                            String realPassword = HexUtil.byteArrayToHex(check);
                            // Spaces are stripped so the saved value matches the unspaced hex the
                            // dialog accepts.
                            BeaconPreferences.setLoginPassword(activity, realPassword.replace(" ", ""));
                            dismissPasswordDialog();
                            markPasswordRequired();
                        } else {
                            // 密码不匹配提示
                            showWrongPasswordError();
                        }
                    } catch (Exception e) {
                        // Any exception here, such as from a missing data extra, is printed, and
                        // the broadcast is otherwise dropped.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Reads the field once into a local, then cancels and clears it; with no timer pending it does
     * nothing.
     */
    private void stopTimeoutTimer() {
        Timer timer = this.timeoutTimer;
        if (null != timer) {
            timer.cancel();
            this.timeoutTimer = null;
        }
    }

    private void showSavedDeviceStatus() {
        // The connecting tip is shown only when connect returns true.
        if (beaconSession.connect(deviceAddress, false)) {
            ((AnimTips) findViewById(IdRes.tipsview)).showMessageRes(StringRes.connecting, true);
        }
    }

    private void dismissPasswordDialog() {
        // Covers both a dialog that was never created and one that is already hidden.
        Dialog dialog = passwordDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showWrongPasswordError() {
        // Reports a mismatch only within the pending window; stopping the timer also suppresses
        // the timeout toast.
        if (timeoutTimer != null) {
            ToastUtils.showToastResId(activity, StringRes.invalid_password);
            stopTimeoutTimer();
        }
    }

    /**
     * Sets the flag that blocks further echo comparisons and timeouts, shows the success toast and
     * cancels the timer.
     */
    private void markPasswordRequired() {
        awaitingPassword = true;
        ToastUtils.showToastResId(activity, StringRes.beacon_password_ok);
        stopTimeoutTimer();
    }

    /**
     * Telink is not in the case list here, so it takes the default branch and gets only the type
     * name.
     */
    private String getBeaconModelTitle() {
        String model = BeaconPreferences.getModelNumberString(this);
        DeviceModel type = DeviceModel.fromName(model);
        try {
            switch (type) {
                case CC2640_R2:
                case CC2640:
                case CC2541:
                    // One digit after '#' is major and one digit two places further is minor; for
                    // example, "#1.2" gives major 1 and minor 2, which selects beacona_plus.
                    int index = model.indexOf('#');
                    Integer major = Integer.valueOf(model.substring(index + 1, index + 2));
                    Integer minor = Integer.valueOf(model.substring(index + 3, index + 4));
                    if (minor > 1) {
                        return getString(StringRes.beacona_plus, type.toString(), major, minor);
                    }
                    return getString(StringRes.beacona, type.toString(), major, minor);
                default:
                    return type.toString();
            }
        } catch (Exception e) {
            // Any substring or parse failure falls back to the plain type name and logs a warning.
            String title = type.toString();
            FileLogger.logWarn(this.tag, "解析Beacon型号时发生异常：" + title);
            return title;
        }
    }

    private void showPasswordDialog(String pwd) {
        // Does nothing while the firmware-update dialog flag is set.
        if (BeaconFwUpdateDialog.showing)
            return;
        if (passwordDialog == null) {
            // Built once with a 12-character hex watcher; it is not cancelable, so back presses
            // and outside touches don't close it.
            passwordDialog = new InputDialog(this).setTextWatcher(new HexInputWatcher(this, null, 0, 12, null))
                    .setTitleRes(StringRes.beacon_password_label)
                    .setInputListener((listenerDialog, input) -> onPasswordEntered(BeaconOnlyActivity.this, listenerDialog, input));
            passwordDialog.setCancelable(false);
        }
        passwordDialog.setInputText(pwd).show();
    }

    /**
     * Static handler reached through the lambda; it reads and writes the activity's fields through
     * the passed reference.
     */
    private static void onPasswordEntered(final BeaconOnlyActivity activity, final InputDialog listenerDialog,
            final String input) {
        // Any length other than 12 gets a toast, and nothing is written.
        if (input.length() != 12) {
            ToastUtils.showToastResId(activity.activity, StringRes.invalid_password_max);
        } else {
            byte[] pwdArray = HexUtil.hexToByteArray(input);
            activity.password = pwdArray;
            // The reply to this write is compared in the receiver's registration-data branch.
            activity.beaconSession.writeCommandAndRegistration(BeaconField.password, pwdArray);
            // After a check has passed, resubmissions are still written but start no timeout.
            if (!activity.awaitingPassword) {
                activity.startTimeout();
            }

        }
    }

    private void startTimeout() {
        // An existing timer is kept, so repeated submissions within 3 s share the first deadline.
        if (timeoutTimer == null) {
            Timer timer = new Timer();
            timeoutTimer = timer;
            timer.schedule(new TimerTask() {

                // Called only from the runnable posted to the UI thread.
                private void showTimeoutToast(final BeaconOnlyActivity activity) {
                    ToastUtils.showToastResId(activity.activity, StringRes.password_handshake_failed);
                }

                @Override
                public void run() {
                    // Timer thread: the check is posted to the UI thread. It is skipped if this
                    // timer was already stopped, and the toast is skipped once the echo has matched.
                    runOnUiThread(() -> {
                        // If the timer was stopped or replaced while this runnable was queued, it
                        // does nothing.
                        if (timeoutTimer != timer) {
                            return;
                        }
                        if (!awaitingPassword) {
                            showTimeoutToast(BeaconOnlyActivity.this);
                        }

                        stopTimeoutTimer();
                    });
                }
            }, 3000L);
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
        // The keep-screen-on flag is cleared again in onDestroy.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reuses the console layout; its tab host is hidden below, and the container receives the
        // parameters fragment.
        this.setContentView(LayoutRes.activity_beacon_console);
        setTitle(StringRes.beacon_console);
        TimerView timerView = (TimerView) findViewById(IdRes.timer);
        countdownView = timerView;
        if (timerView != null) {
            timerView.setVisibility(View.VISIBLE);
        }

        ((FragmentTabHost) findViewById(IdRes.tabhost)).setVisibility(View.GONE);

        // The subtitle is computed once, from the stored model string.
        getSupportActionBar().setSubtitle(getBeaconModelTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Puts the parameters fragment into the container in place of the tabs.
        getSupportFragmentManager().beginTransaction().replace(IdRes.container, new BeaconParamsFragment()).commit();
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(beaconReceiver, BeaconLeManager.createIntentFilter());
        deviceAddress = getIntent().getStringExtra(".util.BeaconLeProxy.EXTRA_ADDRESS");
        // Clears a flag that may still be set, so showPasswordDialog is not suppressed.
        BeaconFwUpdateDialog.showing = false;
        // A device already connected when the screen opens gets the dialog and countdown right
        // away, without waiting for the model-number broadcast.
        if (beaconSession.isConnected()) {
            // 已连接时直接弹出密码框
            String savedPassword = BeaconPreferences.getLoginPassword(this);
            showPasswordDialog(savedPassword);
            if (countdownView != null) {
                countdownView.start();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(ResourceIdsB.FIRST_ID, menu);
        // Exactly one of connect and disconnect is visible; the receiver's invalidateOptionsMenu
        // calls rebuild this menu.
        menu.findItem(IdRes.menu_connect).setVisible(!beaconSession.isConnected());
        menu.findItem(IdRes.menu_disconnect).setVisible(beaconSession.isConnected());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancels any pending check and closes the dialog before the receiver is unregistered.
        stopTimeoutTimer();
        dismissPasswordDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched items only reach the superclass.
        if (IdRes.menu_connect == item.getItemId()) {
            showSavedDeviceStatus();
        } else {
            if (IdRes.menu_disconnect == item.getItemId()) {
                beaconSession.disconnect();
            } else if (IdRes.menu_feedback == item.getItemId()) {
                startActivity(new Intent(this, TxtActivity.class));
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
