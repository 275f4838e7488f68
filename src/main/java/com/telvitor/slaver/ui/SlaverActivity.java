/*
 * Runs the peripheral-mode screen. It binds to PeripheralService, stores the binder in the shared
 * PeripheralServiceBridge, and only then shows PeripheralFragment. Connection changes arrive as
 * local broadcasts that carry a connected count and an address, and these drive the action-bar
 * subtitle and the AnimTips banner. The service binding, the broadcast receiver and the
 * keep-screen-on flag are each set up in onCreate and released in onDestroy.
 */
package com.telvitor.slaver.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import base.BaseActivity;

import com.telvitor.base_lib.ui.TxtActivity;
import com.telvitor.base_lib.widgets.AnimTips;
import com.telvitor.slaver.PeripheralService;
import com.telvitor.slaver.PeripheralServiceBridge;

import ui.peripheral.PeripheralFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.telvitor.ble_datatrans.R;

public class SlaverActivity extends BaseActivity
{
    private AnimTips animTips;
    private PeripheralServiceBridge slaverManager;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing count reads as 0, so a disconnect broadcast without it shows the
            // disconnected message.
            int count = intent.getIntExtra("PeripheralService.EXTRA_CONNECTED_COUNT", 0);
            String address = intent.getStringExtra("PeripheralService.EXTRA_ADDRESS");
            if ("PeripheralService.ACTION_CONNECTED".equals(intent.getAction())) {
                // With one peer the subtitle is its address; with more, for example a count of 3,
                // the formatted device-count string replaces it.
                if (count == 1) {
                    getSupportActionBar().setSubtitle(address);
                } else {
                    getSupportActionBar().setSubtitle(getString(R.string.slaver_devices_fmt, count));
                }
                // Any connect hides the banner, including the waiting message shown since
                // onCreate.
                animTips.hide();
                return;
            }
            if ("PeripheralService.ACTION_DISCONNECTED".equals(intent.getAction())) {
                // A count of 0 after a disconnect means no peer is left, so the banner comes back
                // and the subtitle is left as it was.
                if (count == 0) {
                    animTips.showMessageRes(R.string.disconnected, false);
                } else if (count == 1) {
                    getSupportActionBar().setSubtitle(address);
                } else {
                    getSupportActionBar().setSubtitle(getString(R.string.slaver_devices_fmt, count));
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is stored in the shared bridge before the fragment is added below.
            slaverManager.bind(service);
            // The fragment takes the service in its onCreate, so it comes in once the service
            // exists.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new PeripheralFragment()).commit();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.peripheral_main);
        // Keeps the display on while this screen is open; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(R.string.title_peripheral_mode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        animTips = (AnimTips) findViewById(R.id.animTips);
        animTips.showMessageRes(R.string.slaver_waiting, false);

        slaverManager = PeripheralServiceBridge.getInstance();
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection
        // callback above then finishes the setup.
        bindService(new Intent(this, PeripheralService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("PeripheralService.ACTION_CONNECTED");
        filter.addAction("PeripheralService.ACTION_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.peripheral_menu, menu);
        // The GATT settings entry is hidden in the menu inflated here.
        menu.findItem(R.id.gatt_settings).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each release here pairs with a setup step in onCreate; the receiver is unregistered
        // through the same LocalBroadcastManager it was registered with.
        unbindService(serviceConnection);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.gatt_settings) {
            startActivity(new Intent(this, GattServerSettings.class));
        } else if (item.getItemId() == R.id.action_txt) {
            startActivity(new Intent(this, TxtActivity.class));

        }
        return super.onOptionsItemSelected(item);
    }
}
