/*
 * Base screen for one Bluetooth LE device. It reads the device name and address from the launching
 * intent, starts a direct connection through the shared LeProxy, and follows the link through
 * local broadcasts. The receiver updates connectionState, and onCreateOptionsMenu reads it to
 * choose between the connect and disconnect items. The receiver also drives the tips view, which
 * shows connecting, timeout or disconnected messages, and a tap on the last two retries.
 * Subclasses inherit gattManager, deviceAddress and tag, and the layout must contain a tips_view.
 */
package app.ble.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.telvitor.base_lib.widgets.AnimTips;
import com.telvitor.ble_datatrans.R;

import base.BaseActivity;
import app.bluetooth2.LeProxy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class DeviceActivity extends BaseActivity {

    private AnimTips tipsView;
    protected LeProxy gattManager;
    protected String deviceAddress;
    protected String tag;
    /**
     * Read by onCreateOptionsMenu and written only by the receiver and startReconnect.
     */
    private int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connected event only records the state. The menu and tips view refresh later, when
            // services are discovered, so the disconnect item appears once services are known.
            switch (intent.getAction()) {
                case "LeProxy.ACTION_GATT_CONNECTED":
                    connectionState = STATE_CONNECTED;
                    break;
                // Timeout and disconnect both reset the state and rebuild the menu so connect
                // shows again. They leave a message that can be tapped to retry.
                case "LeProxy.ACTION_CONNECT_TIMEOUT":
                    connectionState = STATE_DISCONNECTED;
                    invalidateOptionsMenu();
                    showStatus(R.string.connect_timeout);
                    break;

                case "LeProxy.ACTION_GATT_DISCONNECTED":
                    connectionState = STATE_DISCONNECTED;
                    invalidateOptionsMenu();
                    showStatus(R.string.disconnected);
                    break;

                case "LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    invalidateOptionsMenu();
                    tipsView.hide();
                    break;
            }
        }
    };
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startReconnect();
        }
    };

    private void startReconnect() {
        // The state and the tips change only when connectDirect reports that the attempt started.
        // Clearing the click listener stops taps on the connecting message from launching a second
        // attempt. On false, the view keeps its previous message and listener.
        if (gattManager.connectDirect(deviceAddress)) {
            connectionState = STATE_CONNECTING;
            tipsView.setOnClickListener(null);
            tipsView.showMessageRes(R.string.connecting, true);
        }
    }

    private void initTipsView() {
        tipsView = findViewById(R.id.tips_view);
        tipsView.setVisibility(View.GONE);
    }

    private void registerGattReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction("LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction("LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction("LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, filter);
    }

    // Shows the status and lets a tap on it retry the connection
    private void showStatus(int resId) {
        tipsView.showMessageRes(resId, false);
        tipsView.setOnClickListener(retryClickListener);
    }

    @Override
    public void onBackPressed() {
        // Disconnects and unregisters before super finishes the activity, so back and Up close the
        // link without waiting for onDestroy.
        gattManager.disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A rotation recreates the screen and keeps the link; only a finish disconnects.
        if (isFinishing()) {
            gattManager.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Simple name of the concrete subclass; for example, a subclass FooActivity gets the tag
        // "FooActivity".
        tag = getClass().getSimpleName();

        Intent i = getIntent();
        String deviceName = i.getStringExtra("com.android.jlightblue.EXTRA_NAME");
        deviceAddress = i.getStringExtra("com.android.jlightblue.EXTRA_ADDRESS");
        gattManager = LeProxy.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(deviceName);
        actionBar.setSubtitle(deviceAddress);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The tips view must be bound before the receiver or startReconnect can touch it, so these
        // three calls keep this order.
        initTipsView();
        registerGattReceiver();
        startReconnect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device, menu);
        // Connect shows while disconnected or connecting; disconnect shows only when connected.
        // The refresh item gets a progress action view but stays hidden.
        menu.findItem(R.id.menu_connect).setVisible(connectionState != STATE_CONNECTED);
        menu.findItem(R.id.menu_disconnect).setVisible(connectionState == STATE_CONNECTED);
        menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_progress);
        menu.findItem(R.id.menu_refresh).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_connect) {
            startReconnect();
            invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == R.id.menu_disconnect) {
            // The state and menu are not changed here; they follow when the disconnected broadcast
            // arrives.
            gattManager.disconnect();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it disconnects and unregisters the same way the
            // back key does.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
