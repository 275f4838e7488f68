/*
 * Asks the user to accept the user and privacy policies and stores acceptance as a boolean in
 * default shared preferences, so later calls skip the dialog. Callers go through showIfNeeded,
 * which keeps one static instance tied to one activity, and dismissInstance closes it from
 * elsewhere. Closing finishes the host activity, agreeing requires the checkbox, and the two links
 * open the policy screen with type 1 or 2.
 */
package app.phy;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DisplayUtils;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.PrivacyPolicyActivity;

public class PrivacyDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private OnAgreeListener listener;
    private CheckBox agreeCheckBox;
    /**
     * Shared instance for the activity it was created with; a call from another activity replaces
     * it.
     */
    private static PrivacyDialog instance;

    private PrivacyDialog(Activity activity, OnAgreeListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Does nothing when no instance exists; the reference is kept after dismissing, so a later
     * showIfNeeded can show it again.
     */
    public static void dismissInstance() {
        if (null != instance) {
            instance.dismiss();
        }
    }

    /**
     * Returns true when the dialog was shown because no agreement is stored, and false otherwise.
     * A later call from the same activity reuses the existing instance and ignores the new listener.
     */
    public static boolean showIfNeeded(final Activity activity, final OnAgreeListener listener) {
        // This key is also written by onClick; both must stay identical for agreement to persist.
        boolean isAgreed = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_user_agree", false);
        if (!isAgreed) {
            // Comparing by identity means a recreated activity, e.g. after rotation, gets a fresh
            // dialog.
            if (instance == null || instance.activity != activity) {
                instance = new PrivacyDialog(activity, listener);
            }

            instance.show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The checks are independent ifs, but each compares against a different view id, so at
        // most one branch runs per click.
        if (view.getId() == R.id.igv_privacy_dialog_close) {
            dismiss();
            // Closing without agreeing also finishes the activity, leaving the host screen with no
            // agreement stored.
            activity.finish();
        }
        if (view.getId() == R.id.btn_privacy_dialog_agree) {
            if (!agreeCheckBox.isChecked()) {
                Toast.makeText(activity, R.string.agree_user_policy, Toast.LENGTH_SHORT).show();
            } else {
                // Agreement is saved before dismissing and notifying, so showIfNeeded already
                // returns false when the listener runs.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is_user_agree", true).apply();
                dismiss();
                if (listener != null) {
                    listener.onAgree(this);
                }
            }
        }
        if (view.getId() == R.id.tv_privacy_dialog_user_policy) {
            PrivacyPolicyActivity.start(activity, 1);
        }

        if (view.getId() == R.id.tv_privacy_dialog_privacy_policy) {
            PrivacyPolicyActivity.start(activity, 2);
        }
    }

    public interface OnAgreeListener {
        //每次点击同意并继续，都会回调
        void onAgree(PrivacyDialog dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_privacy_dialog);
        agreeCheckBox = findViewById(R.id.privacy_dialog_cb_agree_left);
        findViewById(R.id.igv_privacy_dialog_close).setOnClickListener(this);
        findViewById(R.id.btn_privacy_dialog_agree).setOnClickListener(this);
        TextView tvUserPolicy = findViewById(R.id.tv_privacy_dialog_user_policy);
        tvUserPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvUserPolicy.setOnClickListener(this);
        TextView tvPrivacyPolicy = findViewById(R.id.tv_privacy_dialog_privacy_policy);
        tvPrivacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacyPolicy.setOnClickListener(this);
        // Back presses and outside touches do not dismiss it, leaving the close icon and agree
        // button as the exits.
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width is 90% of the screen, e.g. 1080 px gives 972.
        layoutParams.width = (int) (DisplayUtils.getScreenWidth(activity) * 0.9f);
    }
}
