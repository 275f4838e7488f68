/*
 * Shows a connected BLE device in tabs, the first two holding CommFragment and DeviceInfoFragment,
 * with an action-bar RSSI readout and an option button. onCreate builds tabs and header, then
 * registers gattReceiver on the local broadcast manager for LeProxy's connect, disconnect, RSSI
 * and data events. A timer then walks the secondary service's characteristics, one every 30 ms,
 * enabling notifications or issuing reads, and ends by writing the handshake frame. Switching tabs
 * restyles the labels and rebuilds the menu, so the shared button acts on the visible tab.
 */
package com.telvitor.ble_datatrans.general;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.telvitor.ble_datatrans.R;

import base.BaseActivity;

import app.bluetooth2.LeProxy;

import general.CommFragment;
import general.DeviceInfoFragment;

import app.ble.util.LogUtils;
import app.ble.util.RssiIconUtils;

import app.util.HexUtil;

import ble2.BleUuids;
import ble2.TimeFrames;

public class GeneralActivity extends BaseActivity {

    /**
     * Filled from R.array.tabs_names in initTabs. Each title is also its tab's tag, which
     * FragmentTabHost uses as the fragment tag, so tabButtonListener finds fragments by title.
     */
    private String[] tabTitles = null;
    private FragmentTabHost tabHost;
    private RssiHeader headerView;
    private LeProxy bleManager;

    /**
     * Header views are inflated once in initHeaderView; rootView becomes the action_rename item's
     * action view each time the menu is built.
     */
    private class RssiHeader {
        View rootView;
        ImageView rssiIcon;
        TextView rssiText;
    }

    /**
     * 处理 GATT 连接、断开状态及数据接收的广播接收器
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LeProxy.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
                LogUtils.logInfo(".general.GeneralActivity", "connected");
            } else if ("LeProxy.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                LogUtils.logError(".general.GeneralActivity", "disconnected");
                // On disconnect the readout drops to 0 with the empty-signal icon, and a dialog
                // offers to leave the screen.
                headerView.rssiText.setText(String.valueOf(0));
                headerView.rssiIcon.setImageResource(R.drawable.ic_signal_0);
                showExitDialog();
            } else if ("LeProxy.ACTION_RSSI".equals(intent.getAction())) {
                // A missing RSSI extra reads as 0. A value of 127 is ignored, which leaves the
                // last shown reading in place.
                int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0);
                if (rssi != 127) {
                    headerView.rssiText.setText(String.valueOf(rssi));
                    RssiIconUtils.setRssiIcon(headerView.rssiIcon, rssi);
                }
            } else if ("LeProxy.ACTION_DATA_AVAILABLE".equals(intent.getAction())) {
                byte[] data = intent.getByteArrayExtra("LeProxy.EXTRA_DATA");
                String uuid = intent.getStringExtra("LeProxy.EXTRA_UUID");
                // Characters 4 to 8 of a full 128-bit UUID string are its 16-bit short form, so
                // "00002003-0000-1000-8000-00805f9b34fb" logs as 0x2003. A null or shorter uuid
                // string makes this line throw.
                LogUtils.logDebug(".general.GeneralActivity", "0x" + uuid.substring(4, 8) + " RX[" + HexUtil.bytesToHex(data) + "]");
            }
        }
    };

    /**
     * 处理按钮点击事件
     */
    private final View.OnClickListener tabButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The action matches the label that onCreateOptionsMenu set for the visible tab; tabs
            // other than 0 and 1 do nothing.
            int currentTab = tabHost.getCurrentTab();
            switch (currentTab) {
                case 1:
                    LogUtils.logInfo(".general.GeneralActivity", "同步");
                    ((DeviceInfoFragment) getSupportFragmentManager().findFragmentByTag(tabTitles[1])).startPolling();
                    break;
                case 0:
                    LogUtils.logInfo(".general.GeneralActivity", "清除数据");
                    ((CommFragment) getSupportFragmentManager().findFragmentByTag(tabTitles[0])).resetCounters();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 处理标签页切换事件
     */
    private final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // Rebuilding the menu relabels the shared option button for the newly selected tab.
            invalidateOptionsMenu();
            updateTabStyles(tabHost.getCurrentTab());
        }
    };

    /**
     * 更新标签页样式
     */
    private void updateTabStyles(int currentTabId) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // The selected tab's label is yellow and the rest are white; setTextSize(16) is
            // measured in scaled pixels.
            int textColor = (i == currentTabId) ? R.color.tombloo_yellow : R.color.white;
            TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(textColor));
            tv.setTextSize(16);
        }
    }

    /**
     * 开始轮询特征值，定时处理不同的特征值
     */
    private void startCharacteristicPolling() {
        // Without a GATT connection or the secondary service, neither polling nor the handshake
        // happens.
        final BluetoothGatt gatt = bleManager.getGatt();
        if (gatt == null) return;

        BluetoothGattService secondaryService = gatt.getService(BleUuids.secondaryServiceUuid);
        if (secondaryService == null) return;

        final List<BluetoothGattCharacteristic> characteristics = secondaryService.getCharacteristics();
        // Runs on the Timer's own background thread, not the UI thread. Each tick handles one
        // characteristic, so consecutive GATT requests are 30 ms apart.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                if (i < characteristics.size()) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(i);
                    // The short UUID is parsed as hex; for example, "2005" becomes 0x2005 and
                    // takes the notification branch.
                    int uuid = Integer.valueOf(characteristic.getUuid().toString().substring(4, 8), 16);

                    switch (uuid) {
                        case 0x2001:
                        case 0x2002:
                        case 0x2005:
                        case 0x2006:
                            bleManager.setCharacteristicNotification(characteristic, true);
                            break;
                        case 0x2003:
                        case 0x2004:
                            bleManager.readCharacteristicValue(characteristic);
                            break;
                        default:
                            // 未指定的特征值，跳过
                    }
                } else {
                    // Reached on the tick after the last characteristic. With six characteristics,
                    // ticks 0 to 5 handle them and tick 6, about 210 ms after start, writes the
                    // handshake and stops both the task and the timer.
                    writeHandshake();
                    cancel();
                    timer.cancel();
                }
                i++;
            }
        }, 30, 30);
    }

    /**
     * 初始化头部视图
     */
    private void initHeaderView() {
        // Inflated with no parent so the view can later be placed as a menu item's action view.
        View header = getLayoutInflater().inflate(R.layout.header_action_bar_tools, null);
        headerView = new RssiHeader();
        headerView.rootView = header;
        headerView.rssiIcon = header.findViewById(R.id.rssi_icon_iv);
        headerView.rssiText = header.findViewById(R.id.rssi_tv);

        // 设置文本框尺寸和边距
        int textViewSize = getResources().getDimensionPixelSize(R.dimen.rssi_text_view_size);
        int textMarginEnd = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textViewSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(textMarginEnd);
        headerView.rssiText.setLayoutParams(params);
    }

    /**
     * 初始化标签页
     */
    private void initTabs() {
        tabTitles = getResources().getStringArray(R.array.tabs_names);
        tabHost = ((FragmentTabHost) findViewById(R.id.gen_tabhost));
        tabHost.setOnTabChangedListener(tabChangeListener);
        // FragmentTabHost needs setup, with the fragment manager and the content container id,
        // before any addTab call.
        tabHost.setup(this, getSupportFragmentManager(), R.id.gen_tabcontent);

        tabHost.setBackgroundColor(getResources().getColor(R.color.black));

        for (int i = 0; i < tabTitles.length; ++i) {
            TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i]);
            spec.setIndicator(tabTitles[i]);

            // Only the first two tabs get content fragments; any further titles get an empty
            // Fragment.
            switch (i) {
                case 0:
                    tabHost.addTab(spec, CommFragment.class, null);
                    break;
                case 1:
                    tabHost.addTab(spec, DeviceInfoFragment.class, null);
                    break;
                default:
                    tabHost.addTab(spec, Fragment.class, null);
            }
        }

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_indicator_holo));
        }
        // Marks tab 0 as selected, since the first tab added is the one shown initially.
        updateTabStyles(0);
    }

    /**
     * 设置界面视图
     */
    private void setupViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initTabs();
        initHeaderView();
    }

    /**
     * 创建 GATT 事件的过滤器
     */
    private IntentFilter createGattIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction("LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction("LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction("LeProxy.ACTION_RSSI");
        return filter;
    }

    /**
     * 发送字符数据，进行设备间的通信握手
     */
    private void writeHandshake() {
        // Uses the same guards as the polling path and also returns when the service lacks the
        // fifth entry of secondaryCharUuids.
        final BluetoothGatt gatt = bleManager.getGatt();
        if (gatt == null) return;

        BluetoothGattService secondaryService = gatt.getService(BleUuids.secondaryServiceUuid);
        if (secondaryService == null) return;

        BluetoothGattCharacteristic characteristic = secondaryService.getCharacteristic(BleUuids.secondaryCharUuids[4]);
        if (characteristic == null) return;

        // Writes TimeFrames.header without waiting for a response; the log records the boolean
        // that writeCharacteristic returns.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(TimeFrames.header);
        LogUtils.logError(".general.GeneralActivity", "发送握手信息：" + bleManager.writeCharacteristic(characteristic));
    }

    /**
     * 显示断开连接对话框
     */
    private void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.disconnected);
        // Not cancelable, so the user must choose Back, which finishes the activity, or Cancel,
        // which stays on the screen with the link down.
        dialog.setCancelable(false);
        dialog.setMessage(R.string.reconnect_back_ble);
        dialog.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // 什么都不做，用户选择取消时保持当前界面
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        bleManager = LeProxy.getInstance(this);
        setupViews();
        // Order matters: headerView exists before the receiver can update it, and the receiver is
        // registered before polling so that notification and read results reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createGattIntentFilter());
        // 开始轮询特征值
        startCharacteristicPolling();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general, menu);
        // headerView is created in onCreate, so it is ready here. Each rebuild inflates a new
        // option button whose label and action follow the current tab.
        menu.findItem(R.id.action_rename).setActionView(headerView.rootView);
        View actionView = getLayoutInflater().inflate(R.layout.action_options, null);
        Button button = (Button) actionView.findViewById(R.id.options_btn);
        button.setOnClickListener(tabButtonListener);
        int i = tabHost.getCurrentTab();
        switch (i) {
            case 0:
                button.setText(R.string.reset_counters);
                break;
            case 1:
                button.setText(R.string.action_sync);
                break;
            default:
        }
        menu.findItem(R.id.action_options).setActionView(actionView);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before disconnect3, so a disconnect broadcast sent after this
        // point no longer reaches it or opens its dialog.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        bleManager.disconnect3();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes the activity, and the item is still passed to the superclass.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
