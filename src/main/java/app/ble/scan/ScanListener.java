/*
 * Receives scan start, stop and failure events, plus one ScanResultData for each reported device.
 */
package app.ble.scan;

public interface ScanListener {
    void onScanStarted();

    void onScanStopped();

    /**
     *
     * @param errorCode 4=不支持蓝牙LE
     */
    void onScanFailed(int errorCode);

    void onDeviceFound(ScanResultData scanResultData);
}
