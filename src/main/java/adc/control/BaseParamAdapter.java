package adc.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import ble.DeviceModel;
import ble2.AppConfig;

/**
 * The list adapter of one settings page (action-bar tab) of ControlActivity. The sync button, or
 * delaySync on entering the page, reads every row in turn: selectPosition(0) asks for the first
 * row, each reply comes to onDataReceived, which asks for the next row while autoAdvance is set
 * and calls finishSequence after the last one.
 */
public abstract class BaseParamAdapter extends BaseAdapter {
    private static final String ACTION_SYNC_DATA = ControlActivity.class.getName() + ".ACTION_SYNC_DATA";
    private static final String ACTION_SYNC_CANCEL = ControlActivity.class.getName() + ".ACTION_SYNC_CANCEL";
    private static final String ACTION_SYNC_DONE = ControlActivity.class.getName() + ".ACTION_SYNC_DONE";
    private static final String EXTRA_SELECTED_TAB = ControlActivity.class.getName() + ".EXTRA_SELECTED_TAB";

    protected final ControlActivity activity;
    protected final Activity context;
    protected final CommandSender commandSender;
    protected final int tab;
    /** The row whose reply is awaited, -1 for none. */
    protected int currentIndex = -1;
    /** Set while a sync reads all rows. */
    protected boolean autoAdvance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            startSync();
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            commandSender.setBusy(false);
            finishSequence();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("LeProxy.ACTION_REG_DATA".equals(action)) {
                commandSender.setBusy(false);
                byte[] data = intent.getByteArrayExtra("LeProxy.EXTRA_DATA");
                if (data != null) {
                    onDataReceived(data);
                }
            } else if (ACTION_SYNC_DATA.equals(action)) {
                if (intent.getIntExtra(EXTRA_SELECTED_TAB, -1) == tab) {
                    startSync();
                }
            } else if (ACTION_SYNC_CANCEL.equals(action)) {
                autoAdvance = false;
                handler.removeCallbacks(timeoutRunnable);
            }
        }
    };

    protected BaseParamAdapter(ControlActivity activity, int tab) {
        this.activity = activity;
        this.context = activity;
        this.tab = tab;
        commandSender = new CommandSender(activity);
    }

    /**
     * The adapter of settings page {@code tab} for the model, or null where the model has none
     * (tab 5 is the AT terminal).
     */
    public static BaseParamAdapter create(ControlActivity activity, int tab, DeviceModel model) {
        switch (tab) {
            case 0:
                switch (model) {
                    case CC2340_R5:
                        return new app.ble.params.ParamsAdapter(activity);
                    case CC2651_R3:
                        return new app.ble.params3.ParamsAdapter(activity);
                    case CC2640_R2L:
                        return new app.ble.params2.ParamListAdapter(activity);
                    case CC2640_R2:
                        return new app.cc2640.ui.ParamAdapter(activity);
                    case CC2642_R2:
                        return new app.ble.config.CC2642ParamsAdapter(activity);
                    default:
                        return new ParamsAdapter(activity, model);
                }
            case 1:
                if (model == DeviceModel.CC2340_R5_MS) {
                    return new app.control.InfoAdapter(activity, model);
                }
                return new ModelInfoAdapter(activity, model);
            case 2:
                switch (model) {
                    case CC2640_R2:
                        return new app.cc2640.ui.PwmAdapter(activity);
                    case CC2541:
                        return new PwmAdapter2(activity);
                    default:
                        return new PwmAdapter(activity);
                }
            case 3:
                switch (model) {
                    case CC2640_R2:
                        return new app.cc2640.ui.GpioAdapter(activity);
                    case CC2340_R5_MS:
                        return new app.control.GpioAdapter(activity);
                    default:
                        return new IoAdapter(activity);
                }
            case 4:
                if (model == DeviceModel.CC2640) {
                    return new Cc2640AdcAdapter(activity);
                }
                return new AdcAdapter(activity);
            default:
                return null;
        }
    }

    /** Listens for the module's replies and the sync requests of this page. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter("LeProxy.ACTION_REG_DATA");
        filter.addAction(ACTION_SYNC_DATA);
        filter.addAction(ACTION_SYNC_CANCEL);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    public void stop() {
        if (started) {
            started = false;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        }
        handler.removeCallbacksAndMessages(null);
        autoAdvance = false;
        commandSender.setBusy(false);
        onStop();
    }

    /** Syncs the page after {@code delayMillis}. */
    public void delaySync(int delayMillis) {
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, delayMillis);
    }

    private void startSync() {
        autoAdvance = true;
        activity.showSyncProgress(R.string.state_syncing_config, AppConfig.timeoutSeconds * 1000);
        startTimeout(AppConfig.timeoutSeconds);
        onIndexChanged(0);
        selectPosition(0);
    }

    /** Ends a sync and closes the activity's sync progress. */
    protected void finishSequence() {
        autoAdvance = false;
        handler.removeCallbacks(timeoutRunnable);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_SYNC_DONE));
    }

    /** Ends the sync, and frees the sender, when no reply has come within {@code seconds}. */
    protected void startTimeout(int seconds) {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, seconds * 1000L);
    }

    /** A reply from the module. */
    protected abstract void onDataReceived(byte[] data);

    /** Asks the module for row {@code position}. */
    protected void selectPosition(int position) {
    }

    /** The sync starts over at row {@code newIndex}. */
    protected void onIndexChanged(int newIndex) {
    }

    protected void onStop() {
    }
}
