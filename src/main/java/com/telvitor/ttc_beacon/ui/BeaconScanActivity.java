/*
 * Lists BLE beacons found by polling scans and, once a connected device reports its model number,
 * opens the screen for that model. onCreate takes the shared BeaconLeManager and binds BleService,
 * passing the binder to the manager when it connects. onStart registers the local broadcast
 * receiver and asks for location permissions, and a full grant starts polling. Scan callbacks
 * reach the UI thread through ScanHandler messages (100 on start, 101 on stop) or through
 * runOnUiThread for each advertisement. onStop stops polling and unregisters the receiver;
 * onDestroy resets the manager and unbinds the service.
 */
package com.telvitor.ttc_beacon.ui;

import app.res.StringRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResourceIdsB;
import app.device.DeviceModel;
import app.beacon.frame.BeaconFrame;
import app.ui.BeaconListAdapter;
import app.util.ToastUtils;
import app.util.HexUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import base.BaseActivity;
import ble.BleScanner;
import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;
import ble3.BeaconInfo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixreno.ble.BleService;
import com.telvitor.base_lib.ui.TxtActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BeaconScanActivity extends BaseActivity
{
    private SwipeRefreshLayout refreshLayout;
    private ListView deviceList;
    private BeaconListAdapter deviceAdapter;
    private BeaconLeManager scanner;

    /**
     * The handler holds the activity only through a weak reference, so a queued message cannot
     * keep a destroyed activity in memory.
     */
    private final Handler handler = new ScanHandler(new WeakReference<>(this));

    private static class ScanHandler extends Handler
    {
        WeakReference activityRef;

        ScanHandler(WeakReference ref)
        {
            // Bound to the main looper so handleMessage can touch views whichever thread the scan
            // callback sent the message from.
            super(Looper.getMainLooper());
            this.activityRef = ref;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Null once the activity has been collected; the message is then dropped.
            BeaconScanActivity activity = (BeaconScanActivity) activityRef.get();
            if (activity != null)
            {
                switch (msg.what)
                {
                    case 100://BLE开始扫描
                        activity.deviceAdapter.resetValues();
                        break;

                    case 101://BLE扫描结束
                        activity.refreshLayout.setRefreshing(false);
                        activity.deviceAdapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private final BroadcastReceiver proxyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Read once before the switch; the model-number branch both stores this address and
            // forwards it to the next screen.
            final String address = intent.getStringExtra(".util.BeaconLeProxy.EXTRA_ADDRESS");

            switch (action)
            {
                // The three failure actions share one path: close the progress dialog and show the
                // connect-failed toast.
                case ".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED":
                case ".util.BeaconLeProxy.ACTION_CONNECT_TIMEOUT":
                case ".util.BeaconLeProxy.ACTION_CONNECT_ERROR":
                    dismissProgress();
                    ToastUtils.showToastResId(activity, StringRes.connectFailed);
                    break;

                case ".util.BeaconLeProxy.ACTION_MODEL_NUMBER":
                    dismissProgress();

                    // The address is saved first, and the model is then read from
                    // BeaconPreferences rather than from this intent.
                    BeaconPreferences.setDeviceAddress(activity, address);

                    DeviceModel deviceModel = BeaconPreferences.getBeaconType(activity);

                    Intent intentActivity = new Intent();

                    // Four models go to BeaconConsoleActivity and two go to BeaconOnlyActivity.
                    switch (deviceModel)
                    {
                        case cc2541:
                        case cc2640_r2_tc:
                        case Telink:
                        case CC2340_R5_TC:
                            //BeaconConsoleActivity
                            intentActivity.setClass(activity, BeaconConsoleActivity.class);
                            break;

                        case cc2640_1:
                        case cc2640_R2_1:
                            //BeaconOnlyActivity
                            intentActivity.setClass(activity, BeaconOnlyActivity.class);
                            break;
                    }

                    // An unknown model shows the unsupported toast and disconnects instead of
                    // opening a screen.
                    if (deviceModel != DeviceModel.unknown)
                    {
                        intentActivity.putExtra(".util.BeaconLeProxy.EXTRA_ADDRESS", address);
                        startActivity(intentActivity);
                    }
                    else
                    {
                        ToastUtils.showToastResId(activity, StringRes.unsupportedDevice);
                        scanner.disconnect();
                    }

                    break;
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Hands the BleService binder to the manager; a service disconnect is not acted on
            // here.
            scanner.onServiceConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activityBeaconScan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The same manager instance serves scanning, the broadcast filter and disconnect in this
        // activity.
        scanner = BeaconLeManager.getInstance(this);

        initViews();

        final Intent intent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the binding is
        // released in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(ResourceIdsB.SECOND_ID, menu);
        // The hidden item is removed from view, which is why its branch in onOptionsItemSelected
        // is never reached from the menu.
        MenuItem item = menu.findItem(IdRes.hiddenMenuItem);
        item.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The manager is reset before the service is unbound.
        scanner.reset();
        unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == IdRes.hiddenMenuItem)
        {

        }
        else if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        else if (item.getItemId() == IdRes.actionSort)
        {
            // Sorting an empty list is skipped; after a sort, setSelection(0) scrolls back to the
            // top.
            if (deviceAdapter.getCount() > 0)
            {
                deviceAdapter.sortItems();
                deviceList.setSelection(0);
            }
        }
        else if (item.getItemId() == IdRes.actionText)
        {
            startActivity(new Intent(this, TxtActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1006 with exactly two permissions and two results is forwarded, and it
        // goes to app.ble.scan.BleScanner, not the imported ble.BleScanner.
        if (requestCode != 1006) return;
        if (permissions.length == 2 && grantResults.length == 2)
        {
            app.ble.scan.BleScanner.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i(tag, "onStart()");

        // Registered in onStart and unregistered in onStop, so connect results that arrive while
        // the activity is stopped are not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(proxyReceiver, BeaconLeManager.createIntentFilter());

        // The answer comes back through onPermissionsResult, which is what starts scanning.
        requestLocationPermissions();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Polling stops whenever the activity leaves the screen; the next onStart has to pass the
        // permission check again before it resumes.
        scanner.stopPolling();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(proxyReceiver);
    }

    private void initViews()
    {
        setTitle(StringRes.scanTitle);

        refreshLayout = (SwipeRefreshLayout) findViewById(IdRes.swipeRefresh);
        refreshLayout.setOnRefreshListener(refreshListener);

        // The spinner shows at launch only when Bluetooth is on; message 101 or a pull-to-refresh
        // clears it.
        if (scanner.isBluetoothEnabled())
            refreshLayout.setRefreshing(true);

        deviceAdapter = new BeaconListAdapter(this);
        deviceList = (ListView) findViewById(IdRes.beaconList);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(itemClickListener);
        deviceList.setOnItemLongClickListener(itemLongClickListener);
    }

    @Override
    protected void onPermissionsResult(Map<String, Boolean> map)
    {
        super.onPermissionsResult(map);
        // Scanning continues only if no entry in the map is false (an empty map also passes); any
        // denial shows the permission dialog instead.
        if (!map.containsValue(false))
        {
            // startScan runs only through the callback given to requestPermissions.
            if (BleScanner.ensurePermissions(this))
                BleScanner.requestPermissions(this, this::startScan);
        }
        else
            showPermissionDialog();
    }

    private void startScan()
    {
        scanner.startPolling(scanCallback);
    }

    private BleScanner.ScanListener scanCallback = new BleScanner.ScanListener()
    {
        @Override
        public void onScanStarted()
        {
            handler.sendEmptyMessage(100);
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // onLeScan may arrive off the main thread, so parsing and the adapter update are
            // posted to the UI thread, keeping every adapter change on the thread the ListView
            // reads from.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each advertisement becomes a BeaconFrame, and addOrUpdate merges it into the
                    // list.
                    final BeaconFrame frame = BeaconFrame.parse(device, rssi, scanRecord);
                    deviceAdapter.addOrUpdate(frame);
                }
            });
        }

        @Override
        public void onScanFailed(int error)
        {
        }

        @Override
        public void onScanStopped()
        {
            // Message 101 makes ScanHandler end the spinner and refresh the list.
            handler.sendEmptyMessage(101);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelling request 233 closes this screen; other results fall through to the superclass.
        if (requestCode == 233)
        {
            if (resultCode == RESULT_CANCELED)
                finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        private void hideRefreshing()
        {
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onRefresh()
        {
            // A pull-to-refresh only clears the list without calling the scanner; the spinner is
            // hidden 500 ms later through the same handler.
            deviceAdapter.clear();
            handler.postDelayed(this::hideRefreshing, 500);
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            showDeviceDialog(deviceAdapter.getItem(position));

            // Returning true consumes the long press, so it is not also treated as a normal click.
            return true;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        }
    };

    private void showDeviceDialog(BeaconFrame frame)
    {
        // The raw scan record is parsed again into BeaconInfo; the dialog shows the address, the
        // hex of its data and its toString text.
        BeaconInfo beaconInfo = BeaconInfo.parse(frame.scanRecord);

        StringBuilder sb = new StringBuilder();
        sb.append("Address: ");
        sb.append(frame.address);
        sb.append("\n\n");
        sb.append("[ ");
        sb.append(HexUtil.toHexString(beaconInfo.getData()));
        sb.append(" ]\n\n");
        sb.append(beaconInfo.toString());

        TextView textView = new TextView(this);
        textView.setText(sb.toString());
        // The padding is in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(32, 32, 32, 32);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.beaconInfoTitle);
        builder.setView(textView);
        // A null listener means the Close button only dismisses the dialog.
        builder.setNegativeButton(StringRes.dialogClose, null);
        builder.show();
    }
}
