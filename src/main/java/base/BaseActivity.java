/*
 * Base for screens. onCreate stores the class's simple name as the log tag, keeps a self reference
 * and registers a launcher for several permissions at once, whose results go to
 * onPermissionsResult. Subclasses then use the permission request, the dialog helpers and the task
 * queries. showProgress builds one dialog on first use and reuses it, and routes cancel to
 * onCancelProgress. The default hooks do nothing, and the toolbar home button acts as back.
 */
package base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;

/**
 * 基础界面
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected String tag;
    protected AppCompatActivity activity;
    /**
     * Null until onCreate runs, so requestLocationPermissions must not be called before then.
     */
    protected ActivityResultLauncher<String[]> permissionRequester;
    /**
     * Created by the first showProgress call, so dismissProgress before that does nothing.
     */
    private ProgressDialog progressDialog;

    /**
     * 点击跳转至App设置界面
     */
    private void onConfirmClicked(DialogInterface dialogInterface, int i) {
        openAppSettings();
    }

    /**
     * 取消对话框
     */
    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 打开App设置界面
     */
    public void openAppSettings() {
        // Opens the system details page for this app's own package, so the user can grant
        // permissions that were refused.
        Intent intent = new Intent();
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        startActivity(intent);
    }

    /**
     * 判断界面是否在最上层
     */
    protected boolean isActivityOnTop() {
        Log.e("BaseActivity", "isActivityInTop()");
        Context context = this.getApplicationContext();
        // Only the first running task is asked for, and its top activity is compared by full class
        // name with this screen's class.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);

        if (taskInfos != null) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
            ComponentName topActivity = taskInfo.topActivity;

            String topActivityName = topActivity.getClassName();
            String thisActivityName = this.getClass().getName();
            Log.e("BaseActivity", "topActivity = " + topActivityName + "\n" + "thisActivity = " + thisActivityName);
            if (topActivityName.equals(thisActivityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否只有一个界面
     */
    protected boolean isOnlyOneActivity() {
        Log.e("BaseActivity", "isOnlyOneActivity()");

        Context context = this.getApplicationContext();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);

        if (taskInfos == null) {
            Log.e("BaseActivity", "isOnlyOneActivity() - taskInfos == null");
            return false;
        }

        Log.e("BaseActivity", "isOnlyOneActivity() - taskInfos.size=" + taskInfos.size());

        // Sums the activity counts of the returned tasks, which is at most one task, and reports
        // true only when the total is exactly 1.
        int numActivities = 0;
        for (ActivityManager.RunningTaskInfo ar: taskInfos) {
            numActivities += ar.numActivities;
        }
        Log.e("BaseActivity", "isOnlyOneActivity() - Activity数量：" + numActivities);
        if (numActivities == 1) {
            return true;
        }
        return false;
    }

    /**
     * 判断用户是否同意隐私政策
     */
    protected boolean isPrivacyAgreed() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns false when the key has never been written.
        boolean hasAgreed = sp.getBoolean("is_user_agree", false);
        Log.e(tag, "用户是否已经同意隐私政策：" + hasAgreed);
        return hasAgreed;
    }

    /**
     * 权限请求后调用
     */
    protected void onPermissionsResult(Map<String, Boolean> results) {
    }

    /**
     * 进度框被取消时调用
     */
    protected void onCancelProgress() {
    }

    @Override
    public void onClick(View view) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = this.getClass().getSimpleName();
        this.activity = this;
        // AndroidX requires registration before the activity is started, so it is done here rather
        // than at request time.
        this.permissionRequester = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
            this.onPermissionsResult(results);
        });
    }

    /**
     * 请求定位和蓝牙权限
     */
    protected void requestLocationPermissions() {
        String[] permissionsList;
        // Before Android 12 (S) only the location permissions are asked for. From S on, the
        // Bluetooth scan and connect permissions are added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionsList = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            permissionsList = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        this.permissionRequester.launch(permissionsList);
    }

    /**
     * 显示确认对话框
     */
    public void showAlert(int title, int ok, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(ok, onOk)
                .setNegativeButton(ble.DialogIds.negativeLabel, onCancel)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 显示确认对话框 (the same dialog as showAlert)
     */
    public void showConfirmDialog(int title, int ok, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        this.showAlert(title, ok, onOk, onCancel);
    }

    /**
     * Whether broadcasts are handled while another screen is on top; none by default.
     */
    protected boolean canHandleInBackground() {
        return false;
    }

    /**
     * 显示需要权限对话框
     */
    public void showPermissionDialog() {
        // The positive button opens app settings and the negative one only closes the dialog.
        this.showAlert(ble.DialogIds.permissionMessage, ble.DialogIds.positiveLabel, (dialog, which) -> {
            BaseActivity.this.onConfirmClicked(dialog, which);
        }, (dialog, which) -> {
                });
    }

    /**
     * 显示进度对话框
     */
    public void showProgress(String title) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            // Touching outside does not close the dialog, but back still cancels it, which calls
            // onCancelProgress.
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    BaseActivity.this.onCancelProgress();
                }
            });
        }

        this.progressDialog.setMessage(title);
        this.progressDialog.show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts as back, and the item is still passed to super afterwards.
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
