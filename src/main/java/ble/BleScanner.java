/*
 * Runs one timed Bluetooth LE scan at a time through a lazily created shared instance and forwards
 * results, failures and start and stop events to a single registered ScanListener.
 * setScanning(true) goes through updateScan, which starts an unfiltered balanced scan only when
 * the adapter is enabled and no scan is running, and posts a task that stops it after 5000 ms.
 * setScanning(false) cancels that task and stops the scan. The scanning flag is the shared state
 * that keeps a start or a stop from repeating. Static helpers hand location and runtime permission
 * checks to app.ble.scan.BleScanner and turn its outcomes into dialogs or a callback.
 */
package ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;

import java.util.List;

import base.BaseActivity;
import app.update.FileLogger;
import app.ble.scan.PermissionCallback;
import app.ble.scan.PermissionRequest;

public class BleScanner {

    /**
     * Every call site reads the listener field once into a local and skips the call when it is
     * null, so the listener may be left unset.
     */
    public interface ScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(int errorCode);

        void onScanStarted();

        void onScanStopped();
    }

    /**
     * Created once in the constructor, and the same instance goes to both startScan and stopScan,
     * which the platform uses to match a stop to the running scan.
     */
    private class ScanResultCallback extends ScanCallback {
        private ScanResultCallback() {
        }

        @Override  // android.bluetooth.le.ScanCallback
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batched results are only logged, not forwarded; the scan is built with a report
            // delay of 0, so results arrive through onScanResult instead.
            FileLogger.logInfo("LeScanProxy", "onBatchScanResults() - " + results);
        }

        @Override  // android.bluetooth.le.ScanCallback
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Any value other than the SCAN_FAILED_* constants is logged with its number.
            switch(errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    FileLogger.logErrorTo("LeScanProxy", "SCAN_FAILED_ALREADY_STARTED", true);
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    FileLogger.logErrorTo("LeScanProxy", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED", true);
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    FileLogger.logErrorTo("LeScanProxy", "SCAN_FAILED_INTERNAL_ERROR", true);
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    FileLogger.logErrorTo("LeScanProxy", "SCAN_FAILED_FEATURE_UNSUPPORTED", true);
                    break;
                default:
                    FileLogger.logErrorTo("LeScanProxy", "onScanFailed() - unknown error: " + errorCode, true);
            }
            // The failure is passed on after logging, but the scanning flag is not cleared here,
            // so setScanning(true) does nothing until the timeout or setScanning(false) resets it.
            ScanListener scanListener = BleScanner.this.listener;
            if (scanListener != null) {
                scanListener.onScanFailed(errorCode);
            }
        }

        @Override  // android.bluetooth.le.ScanCallback
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanListener scanListener = BleScanner.this.listener;
            if (scanListener != null) {
                // The scan record is passed as raw bytes, the same form the LeScanCallback in the
                // constructor delivers, so both callbacks reach onLeScan alike.
                scanListener.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    }

    /**
     * Set on the first getInstance call, without locking.
     */
    private static BleScanner instance;
    /**
     * Kept in a field so that removeCallbacks can find the same Runnable that postDelayed queued.
     */
    private Runnable stopScanTask;
    private ScanListener listener;
    /**
     * True from a started scan until updateScan(false) runs, called either by a caller or by the
     * timeout.
     */
    private boolean scanning;
    private Handler handler;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanResultCallback scanCallback;

    private BleScanner() {
        super();
        // new Handler() binds to the looper of the constructing thread, so the first getInstance
        // call must happen on a thread with a looper, and the timeout runs on that thread.
        this.handler = new Handler();
        this.stopScanTask = () -> this.onScanTimeout();
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override  // android.bluetooth.BluetoothAdapter$LeScanCallback
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                ScanListener scanListener = BleScanner.this.listener;
                if (scanListener != null) {
                    scanListener.onLeScan(device, rssi, scanRecord);
                }
            }
        };
        this.scanCallback = new ScanResultCallback();
    }

    /**
     * Returns true only when location services are on; otherwise it opens the location settings
     * screen and returns false, so the caller has to check again later.
     */
    public static boolean ensurePermissions(Activity activity) {
        if(app.ble.scan.BleScanner.isLocationEnabled(activity)) {
            return true;
        }
        app.ble.scan.BleScanner.openLocationSettings(activity);
        return false;
    }

    public static BleScanner getInstance() {
        if(BleScanner.instance == null) {
            BleScanner.instance = new BleScanner();
        }
        return BleScanner.instance;
    }

    /**
     * Stops the scan through the same path as a caller's stop, so onScanStopped fires either way.
     */
    private void onScanTimeout() {
        this.setScanning(false);
    }

    /**
     * Passes 1006 with a callback that maps each outcome: a disabled adapter triggers an enable
     * request, a denial shows a dialog whose positive button opens the app settings, a required
     * rationale shows a dialog whose positive button retries the request, and a grant runs
     * onGranted. The negative buttons only close their dialogs.
     */
    public static void requestPermissions(BaseActivity activity, Runnable onGranted) {
        app.ble.scan.BleScanner.requestScanPermissions(activity, 1006, new PermissionCallback() {
            @Override  // app.ble.scan.PermissionCallback
            public void onBluetoothDisabled() {
                app.ble.scan.BleScanner.requestEnableBluetooth(activity);
            }

            @Override  // app.ble.scan.PermissionCallback
            public void onPermissionDenied() {
                activity.showAlert(DialogStrings.permissionTitle, DialogStrings.locationMessage, (dialog, which) -> app.ble.scan.BleScanner.openAppSettings(activity), (dialog, which) -> { });
            }

            @Override  // app.ble.scan.PermissionCallback
            public void onPermissionGranted() {
                onGranted.run();
            }

            @Override  // app.ble.scan.PermissionCallback
            public void onRationaleRequired(PermissionRequest request) {
                activity.showAlert(DialogStrings.permissionTitle, DialogStrings.rationaleMessage, (dialog, which) -> request.retry(), (dialog, which) -> { });
            }
        });
    }

    /**
     * The two branches need opposite values of go, so at most one runs per call. Example: go=true
     * with Bluetooth off changes nothing and leaves scanning false; go=true while already scanning
     * changes nothing, so the timeout is not extended.
     */
    private void updateScan(boolean go) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(go && adapter.isEnabled() && !this.scanning) {
            this.scanning = true;
            // Posted before startScan, so a scan is stopped after 5000 ms even when the start is
            // reported as failed.
            this.handler.postDelayed(this.stopScanTask, 5000L);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // A report delay of 0 delivers each result immediately instead of in batches. The null
            // filter list reports every advertiser.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0L).build();
            scanner.startScan(null, settings, this.scanCallback);
            ScanListener scanListener = this.listener;
            if(scanListener != null) {
                scanListener.onScanStarted();
            }
        }

        if(!go && this.scanning) {
            // Removing the pending task keeps an old timeout from cutting a later scan short.
            this.handler.removeCallbacks(this.stopScanTask);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off; then only the local state
            // is reset and onScanStopped still fires.
            if(scanner != null) {
                scanner.stopScan(this.scanCallback);
            }
            this.scanning = false;
            ScanListener scanListener = this.listener;
            if(scanListener != null) {
                scanListener.onScanStopped();
            }
        }
    }

    public void setScanning(boolean go) {
        this.updateScan(go);
    }

    /**
     * Replaces any earlier listener; null silences all events.
     */
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }
}
