/*
 * Callback for a titled labeled result or a status message.
 */
package app.callback;

public interface ResultListener {
    void onResult(String title, LabeledValue item);
    void onStatus(String msg);
}
