/*
 * Shows toast messages on the UI thread through one shared Toast, so a new message replaces the
 * text of the one already showing.
 */
package app.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Show toast on UI thread.
 */
public abstract class ToastUtils {

	/**
	 * Created with the first activity passed in and reused for every later call.
	 */
	private static Toast toast;

	public static void showToastResId(final Activity activity, final int resId) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Both methods run this check on the UI thread, so the toast is created and
					// updated on that one thread.
					if (toast == null) {
						toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
					} else {
						toast.setText(resId);
						toast.setDuration(Toast.LENGTH_LONG);
					}
					toast.show();
				}
			});
		}
	}

	public static void showToast(final Activity activity, final String text) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toast == null) {
						toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
					} else {
						toast.setText(text);
						toast.setDuration(Toast.LENGTH_LONG);
					}
					toast.show();
				}
			});
		}
	}

}
