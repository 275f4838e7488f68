/*
 * Shows app-titled alert and confirm dialogs and manages one static progress dialog for the whole
 * app. showProgress and showCancelableProgress both go through showProgressInternal. It builds the
 * dialog only when none is showing and otherwise just swaps the text. dismissProgress closes the
 * dialog and clears the reference, so the next call builds a fresh one. isProgressShowing reports
 * whether that shared dialog is on screen.
 */
package app.ble.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;

public abstract class DialogUtils {

    /**
     * Null before the first progress call and after dismissProgress. If the dialog closes another
     * way, it stays set until showProgressInternal replaces it.
     */
    private static Dialog progressDialog;

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public static void showMessage(Context context, int messageId, int okButtonId) {
        String message = context.getResources().getString(messageId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.appName);
        // Not cancelable, so only the button closes it; the null listener makes the button simply
        // dismiss.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNegativeButton(okButtonId, null);
        builder.show();
    }

    /**
     * @param positive 确定。
     */
    public static void showConfirm(Context context, int messageId, DialogInterface.OnClickListener positive) {

        String message = context.getResources().getString(messageId);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.appName);
        // Back is ignored, Cancel just closes, and only OK runs the positive listener.
        builder.setCancelable(false);
        builder.setMessage(message);

        // 肯定回复
        builder.setPositiveButton(R.string.ok, positive);
        // 否定回复
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public static void showProgress(Context context, int resid) {
        showProgressInternal(context, context.getString(resid), false, null);
    }

    public static void showCancelableProgress(Context context, int resid, DialogInterface.OnCancelListener oncancl) {
        showProgressInternal(context, context.getString(resid), true, oncancl);
    }

    // A single shared dialog is created once and reused while it is showing
    private static void showProgressInternal(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener oncancl) {
        // The context, cancel listener and cancelable flag are fixed when the dialog is first
        // built. Later calls only replace the message while it is showing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new Dialog(context);

            Window window = progressDialog.getWindow();

            // requestFeature must come before setContentView below, or the window throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(R.drawable.progress_border);

            WindowManager.LayoutParams wl = window.getAttributes();
            wl.alpha = 0.4f;

            progressDialog.setContentView(R.layout.widget_progress_dialog);
            progressDialog.setOnCancelListener(oncancl);
            // A cancelable dialog still closes on back and calls oncancl, but ignores outside
            // touches; a non-cancelable one ignores both.
            if (cancelable) {
                progressDialog.setCanceledOnTouchOutside(false);
            } else {
                progressDialog.setCancelable(false);
            }
        }

        // Runs for both new and reused dialogs; calling show on one already showing keeps it up
        // with the new text.
        TextView view = progressDialog.findViewById(R.id.message);
        view.setText(message);
        progressDialog.show();
    }

}
