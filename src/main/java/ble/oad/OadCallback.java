/*
 * Receives progress, finish, stop, sent-block, prepared and error events from an OAD handler;
 * LargeMtuOad reports elapsed in milliseconds.
 */
package ble.oad;

public interface OadCallback {
    void onProgress(String address, int offset, int length, long elapsed);

    void onFinished(String address, int length, long elapsed);

    void onStopped(String address, int offset, int length, long elapsed);

    void onBlockSent(byte[] block);

    void onPrepared(String address);

    void onError(String address, int status);
}
