/*
 * Fragment that shows one reusable progress dialog and reports cancellation with the code of the
 * latest showProgress call.
 */
package base;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * Fragment正在处理
 */
public class ProgressFragment extends Fragment {
    private int pendingCode;
    private ProgressDialog progressDialog;

    public ProgressFragment() {
        // -1 marks that no progress has been shown yet.
        this.pendingCode = -1;
    }

    /**
     * 取消对话框
     */
    protected void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * 进度框被取消时调用
     */
    protected void onCancelProgress(int code) {
    }

    /**
     * 显示进度对话框
     */
    protected void showProgress(int code, String title) {
        if (this.progressDialog == null) {
            // Built once from the host activity, so the fragment must be attached on the first
            // call.
            this.progressDialog = new ProgressDialog(this.getActivity());
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ProgressFragment.this.onCancelProgress(ProgressFragment.this.pendingCode);
                }
            });
        }

        this.progressDialog.setMessage(title);
        this.progressDialog.show();
        // Set after show, so a later call replaces the code that a cancel reports.
        this.pendingCode = code;
    }
}
