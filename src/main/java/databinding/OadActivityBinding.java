/*
 * Holds typed references to the views of the OAD layout and the view model bound to them. The
 * constructor takes the views from an array in a fixed index order and casts each to its widget
 * type. The concrete subclass supplies that array and implements setViewModel, which fills
 * mViewModel for getViewModel to return.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.telvitor.base_lib.widgets.LogView;

import viewmodel.OadViewModel;

/**
 * Binding of the layout oad_activity (written by hand: no data-binding compiler runs here). The
 * concrete class is app.databinding.ActivityOadBinding, which the data-binding mapper creates.
 */
public abstract class OadActivityBinding extends ViewDataBinding {
    public final Button btnStart;
    public final Button btnCancel;
    public final Button btnBond;
    public final EditText etResetCmd;
    public final EditText etTimeout;
    public final LinearLayout layoutOptions;
    public final LinearLayout layoutResetCmd;
    public final LogView logView;
    public final ProgressBar progressBar;
    public final TextView tvFilePath;
    public final TextView tvFileImgType;
    public final TextView tvTargetImgType;
    public final TextView tvProgress;

    /**
     * Null until the concrete subclass's setViewModel stores one.
     */
    protected OadViewModel mViewModel;

    /**
     * Index 0 is not read here. Indices 1 to 13 must hold the views in exactly this order, or a
     * cast throws ClassCastException or a field gets the wrong view.
     */
    protected OadActivityBinding(Object component, View root, int localFieldCount, Object[] views) {
        super(component, root, localFieldCount);
        btnStart = (Button) views[1];
        btnCancel = (Button) views[2];
        btnBond = (Button) views[3];
        etResetCmd = (EditText) views[4];
        etTimeout = (EditText) views[5];
        layoutOptions = (LinearLayout) views[6];
        layoutResetCmd = (LinearLayout) views[7];
        logView = (LogView) views[8];
        progressBar = (ProgressBar) views[9];
        tvFilePath = (TextView) views[10];
        tvFileImgType = (TextView) views[11];
        tvTargetImgType = (TextView) views[12];
        tvProgress = (TextView) views[13];
    }

    public OadViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Each concrete binding decides how the view model reaches the views.
     */
    public abstract void setViewModel(OadViewModel viewModel);
}
