/*
 * Runs one BLE scan session at a time and leads the caller through the permission and state checks
 * needed first. requestScanPermissions stores a callback and request code and asks for the
 * location pair below Android 12 or the Bluetooth scan/connect pair from 12 on. Once both are
 * held, it checks whether Bluetooth and location are on. The activity must forward its permission
 * result to onRequestPermissionsResult for that flow to continue. startScan and stopScan go
 * through one lazily created instance that keeps a scanning flag, stops itself after five seconds
 * and forwards each result carrying a scan record to the listener.
 */
package app.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public final class BleScanner {


    // 就是一个延时停止扫描
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Blocks a second start while a scan runs and makes a stop do nothing when none runs.
     */
    private boolean scanning;

    /**
     * Replaced on every startScan, so callbacks reach only the most recent listener.
     */
    private ScanListener listener;

    private BleScanner() {

    }

    private static BleScanner instance;

    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            updateScan(false);
        }
    };

    /**
     * Created on first use; startScan and stopScan both use this one instance, so the flag and
     * listener are shared by every caller.
     */
    private static BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }


    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return bluetoothAdapter.isEnabled();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with just network location enabled counts
        // as disabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Static so that a result arriving later in onRequestPermissionsResult reaches the callback
     * from the latest requestScanPermissions; each request overwrites both fields.
     */
    private static PermissionCallback permissionCallback;
    private static int permissionRequestCode;

    /**
     * Checks in a fixed order: Bluetooth off wins first, then Android 12 and up report granted
     * whatever the location setting, and only older versions look at location. Without a
     * registered callback nothing happens.
     */
    private static void checkStateAndNotify(Context context) {
        // 如果蓝牙没开，那么就不需要定位权限了
        if (permissionCallback != null) {
            if (!isBluetoothEnabled(context)) {
                permissionCallback.onBluetoothDisabled();
                return;
            }

            // Android 12 及以上不检查定位服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionCallback.onPermissionGranted();
                return;
            }

            if (isLocationEnabled(context)) {
                permissionCallback.onPermissionGranted();
            } else {
                permissionCallback.onLocationDisabled();
            }


        }
    }

    /**
     * Other request codes are ignored. The method reads index 0 and 1 of both arrays; shorter
     * arrays (an interrupted request) count as denied.
     */
    public static void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length < 2 || permissions.length < 2) {
                if (permissionCallback != null) {
                    permissionCallback.onPermissionDenied();
                }
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // 用户允许改权限，0是PERMISSION_GRANTED，-1是PERMISSION_DENIED
                Log.i("LeScanner", "用户允许了权限");

                checkStateAndNotify(context); // 也要检查是否没开位置，那么就需要去设置里面开启

            } else {
                // If the system would show a rationale for either permission, the user may be
                // asked again, so the callback gets a PermissionRequest with the same permissions
                // and code. If neither would be shown, the system will not prompt again, so only a
                // denial is reported.
                boolean showRequestPermission1 = ActivityCompat
                        .shouldShowRequestPermissionRationale(context,
                                permissions[0]);
                boolean showRequestPermission2 = ActivityCompat
                        .shouldShowRequestPermissionRationale(context,
                                permissions[1]);
                if (showRequestPermission1 || showRequestPermission2) {
                    // 用户拒绝了该权限，需要向用户说明使用该权限的理由
                    Log.e("LeScanner", "用户拒绝了权限，需要向用户说明使用该权限的理由");
                    if (permissionCallback != null) {
                        PermissionRequest retry = new PermissionRequest(context, permissions, requestCode);
                        permissionCallback.onRationaleRequired(retry);
                    }
                } else {
                    Log.e("LeScanner", "用户拒绝了权限且不再提醒");
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionDenied();
                    }
                }
            }
        }
    }

    /**
     * 开启蓝牙
     */
    public static void requestEnableBluetooth(Activity activity) {
        // The outcome returns through the activity's onActivityResult, not through
        // permissionCallback.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 233);
    }

    public static void openLocationSettings(Activity activity) {
        // 打开系统设置中的定位开关界面
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    public static void requestScanPermissions(Activity activity, int requestCode, PermissionCallback callback) {
        permissionCallback = callback;
        permissionRequestCode = requestCode;

        String[] PERMISSIONS;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }

        // Only when both are already held does the state check run at once; otherwise the answer
        // comes later through onRequestPermissionsResult.
        int flag1 =     ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]);
        int flag2 =     ContextCompat.checkSelfPermission(activity, PERMISSIONS[1]);
        if (flag1 != PackageManager.PERMISSION_GRANTED
                || flag2 != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
        } else {
            checkStateAndNotify(activity);
        }

    }

    private void updateScan(boolean scan) {
        applyScanState(scan);
    }

    /**
     * Starts only when a scan is asked for, the adapter is enabled and none is running; a disabled
     * adapter is skipped without any listener call. A second start within the five seconds is
     * ignored and does not reset the timer.
     */
    private void applyScanState(boolean scan) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (scan && bluetoothAdapter.isEnabled() && !scanning) {

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (bluetoothLeScanner == null) {
                Log.e("LeScanner", "scanner is null");
                return;
            }

            // The flag and the timer are set before startScan. If the scan then fails, the flag
            // stays true until the timer runs the stop path.
            scanning = true;
            // 规定扫描，5s自动停止
            handler.postDelayed(stopScanRunnable, 5000);
            // A null filter list reports every device, and a report delay of 0 sends each result
            // to onScanResult instead of batching.
            bluetoothLeScanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0)// ms。回调延时
                    .build(), scanCallback);

            if (listener != null) {
                listener.onScanStarted();
            }
        }

        if (!scan && scanning) {
            // Cancelling the pending stop keeps a stale timer from cutting short a scan started
            // later.
            handler.removeCallbacks(stopScanRunnable); // 移除正在计时的停止任务
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            scanning = false;
            if (listener != null) {
                listener.onScanStopped();
            }
        }
    }


    // 扫描
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(
                BluetoothDevice device,
                int rssi,
                byte[] scanRecord) {

            //从广播包中拿到设备信息，并把此信息通过数据链路传递给应用层
            if (listener != null) {
                listener.onDeviceFound(new ScanResultData(device, rssi, scanRecord));
            }
        }
    };


    /**
     * The same instance goes to startScan and stopScan, because stopScan finds the running scan by
     * its callback.
     */
    private ScanCallbackImpl scanCallback = new ScanCallbackImpl();

    private class ScanCallbackImpl extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (listener != null) {

                ScanRecord scanRecord = result.getScanRecord();
                // Results without a scan record are dropped, as are all results while no listener
                // is set.
                if (scanRecord != null) {
                    ScanResultData scanResultData = new ScanResultData(result.getDevice(),
                            result.getRssi(),
                            scanRecord.getBytes()
                            );
                    listener.onDeviceFound(scanResultData);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // 规定周期内回调所有扫描结果
            super.onBatchScanResults(results);
            // Batched results are only logged, never passed to the listener.
            Log.i("LeScanner", "onBatchScanResults() - " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    Log.e("LeScanner", "SCAN_FAILED_ALREADY_STARTED");
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e("LeScanner", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    Log.e("LeScanner", "SCAN_FAILED_INTERNAL_ERROR");
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e("LeScanner", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
                default:
                    Log.e("LeScanner", "onScanFailed() - unknown error: " + errorCode);
            }

            // The scanning flag is not reset here; only a stop clears it.
            if (listener != null) {
                listener.onScanFailed(errorCode);
            }
        }
    }

    /**
     * Opens this app's system details page, identified by a package URI, where the user can grant
     * permissions they have refused for good.
     */
    public static void openAppSettings(Activity context) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(),
                null);
        intent.setData(uri);
        context.startActivity(intent);
    }


    public static void startScan( ScanListener listener) {
        // The listener is set before updateScan, so onScanStarted reaches the new one. If a scan
        // is already running, it keeps running and only the listener changes.
        BleScanner.getInstance().listener = listener;
        BleScanner.getInstance().updateScan(true);
    }

    public static void stopScan() {
        // Does nothing when no scan is running.
        BleScanner.getInstance().updateScan(false);
    }


}
