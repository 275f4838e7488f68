/*
 * Connects to one BLE device whose name, address and scan record come from the launching intent,
 * optionally bonding with it first, and shows GATT, broadcast and OAD views as action-bar tabs.
 * Events from the shared LeProxy reach gattListener, which posts them as messages to
 * ConnectionHandler. That handler updates connectionState, the options menu, the progress dialog
 * and the tab fragments. bondStateReceiver resumes the connect step once a pending bond completes.
 * onCreate registers gattListener and the receiver before any connect attempt, and onDestroy
 * unregisters both.
 */
package com.android.jlightblue.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.jlightblue.R;

import base.BaseActivity;
import app.bluetooth2.BluetoothBondProxy;
import app.bluetooth2.LeProxy;
import ble3.BleGattCallback;
import app.util.ToastUtils;
import fragments.BroadcastFragment;
import fragments.DeviceGattFragment;
import fragments.OadFragment;
import oad.MessageSender;
import app.gatt.GattUuids;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import ble2.BleUuids;

/**
 * For a given BLE device, this Activity provides the user interface to connect, display data,
 * and display GATT services and characteristics supported by the device.
 */
public class DeviceControlActivity extends BaseActivity implements ActionBar.TabListener {
	/**
	 * Log tag used by the bond receiver.
	 */
	private final static String TAG = "DeviceControlActivity";

    /**
     * Intent extra keys: the name becomes the action bar title, the address is used to connect and
     * as the subtitle, and the scan record is handed to the broadcast tab.
     */
    public static final String EXTRA_NAME = "com.android.jlightblue.EXTRA_NAME";
    public static final String EXTRA_ADDRESS = "com.android.jlightblue.EXTRA_ADDRESS";
    public static final String EXTRA_SCAN_RECORD = "com.android.jlightblue.EXTRA_SCAN_RECORD";

    /**
     * Drives which menu items are visible; becomes CONNECTING only after connectDirect accepts the
     * request, CONNECTED on MSG_CONNECTED, and DISCONNECTED on disconnect or connect timeout.
     */
    private int connectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // Messages posted from the GATT callback to the UI handler
    private static final int MSG_CONNECTED = 1;
    /**
     * MSG_CHAR_WRITE carries a Bundle whose "extra_value" entry holds the written bytes; the other
     * codes carry no data.
     */
    private static final int MSG_CONNECT_TIMEOUT = 2;
    private static final int MSG_DISCONNECTED = 3;
    private static final int MSG_SERVICES_DISCOVERED = 4;
    private static final int MSG_TRANS_TIMEOUT = 5;
    private static final int MSG_CHAR_WRITE = 7;
    
    /**
     * May be null if the launcher omitted the extra; it is passed unchanged to BroadcastFragment.
     */
    private byte[] scanRecord;
    private String deviceName;
    private String deviceAddress;

    /**
     * Shared proxy instance, so the listener added here must be removed when the activity goes
     * away.
     */
    private LeProxy bleConnection;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        final Intent intent = getIntent();
        deviceName = intent.getStringExtra(EXTRA_NAME);
        deviceAddress = intent.getStringExtra(EXTRA_ADDRESS);
        scanRecord = intent.getByteArrayExtra(EXTRA_SCAN_RECORD);

        bleConnection = LeProxy.getInstance(this);
        // Registered before bondOrConnect runs so that connection events from the first attempt
        // reach this activity.
        bleConnection.addCallback(gattListener);
        
        // Static flag on LeProxy, so the "encode" preference read here applies to every user of
        // the proxy.
        LeProxy.encodingEnabled = PrefsUtils.getPrefBoolean(this, "encode", false);

        // BT bond state monitor for BLE
        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        setupActionBar();
        
        // Bond first if enabled in the preferences, otherwise connect directly
        bondOrConnect();
    }

    /**
     * Does nothing when no address was supplied. With "create_bond" on and the device not yet
     * bonded, it only starts bonding; the connect then happens in bondStateReceiver on BOND_BONDED
     * for the same address.
     */
    private void bondOrConnect() {
        if (deviceAddress != null) {
            if (PrefsUtils.getPrefBoolean(this, "create_bond", false)) {
	            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
	            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
	            	connectDevice(deviceAddress);
	            } else {
	            	BluetoothBondProxy.createBondLe(device);
	            }
            } else {
            	connectDevice(deviceAddress);
            }
        }
    }
    
    /**
     * If connectDirect returns false, the state and menu stay as they were.
     */
    private void connectDevice(String deviceAddress) {
        if (bleConnection.connectDirect(deviceAddress)) {
            connectionState = STATE_CONNECTING;
            invalidateOptionsMenu();
        }
    }

    /**
     * Each title in R.array.tab_section becomes a tab whose listener is this activity; the
     * services-discovered handler adds an OAD tab only when the count is exactly 2.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(deviceName);
        actionBar.setSubtitle(deviceAddress);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        
        String[] tabs = getResources().getStringArray(R.array.tab_section);
        for (String tabTitle: tabs) {
            Tab tab = actionBar.newTab().setText(tabTitle).setTabListener(this);
            actionBar.addTab(tab);
        }        
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
        // Runs after super.onBackPressed, so the activity finishes, then the link is dropped and
        // the listener removed.
        bleConnection.disconnect3();
        bleConnection.removeCallback(gattListener);
	}
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_control, menu);
		// Example: while CONNECTING, connect and progress are shown and disconnect is hidden; once
		// CONNECTED, only disconnect is shown.
		menu.findItem(R.id.menu_string_connect).setVisible(connectionState != STATE_CONNECTED);
		menu.findItem(R.id.menu_string_disconnect).setVisible(connectionState == STATE_CONNECTED);
		menu.findItem(R.id.menu_string_progress).setActionView(R.layout.actionbar_indeterminate_progress);
		menu.findItem(R.id.menu_string_progress).setVisible(connectionState == STATE_CONNECTING);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        // Pairs with the registerReceiver call in onCreate; removeCallback also runs here for
        // exits other than back.
        unregisterReceiver(bondStateReceiver);
        bleConnection.removeCallback(gattListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_string_disconnect:
			// The state is not changed here; it resets when MSG_DISCONNECTED arrives from the
			// proxy.
			bleConnection.disconnect3();
			return true;
		case R.id.menu_string_connect:
			// Goes through bondOrConnect so the bonding preference is checked again on a manual
			// reconnect.
			bondOrConnect();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
        // show the given tab
		Fragment frag = createTabFragment(tab.getPosition());
        // The fragment is tagged with its tab position, so onTabUnselected and the handler can
        // find it again ("0" is the GATT fragment).
        fragmentTransaction.add(R.id.container, frag, String.valueOf(tab.getPosition()));
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
		// Find the tab fragment and remove it
        Fragment frag = getSupportFragmentManager().findFragmentByTag(String.valueOf(tab.getPosition()));
        // Removes the fragment added under the same position tag in onTabSelected.
        fragmentTransaction.remove(frag);
	}

	/**
	 * Maps tab position to a new fragment: 0 GATT, 1 broadcast with the scan record under
	 * "ScanRecord", 2 OAD, and an empty Fragment for any other position.
	 */
	private Fragment createTabFragment(int position) {
		Fragment frag = null;
		switch(position) {
        case 0:
            frag = new DeviceGattFragment();
        	break;
        case 1:
    		frag = new BroadcastFragment();
    		Bundle bundle = new Bundle();
    		bundle.putByteArray("ScanRecord", scanRecord);
    		frag.setArguments(bundle);
        	break;
        case 2:
            frag = new OadFragment();
        	break;
        default:
    		frag = new Fragment();
		}
		return frag;
	}
	
    /**
     * It is built with the no-argument Handler constructor during activity construction, so
     * messages are handled on the looper of the thread that creates the activity, where UI calls
     * are made.
     */
    private class ConnectionHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
            case MSG_CONNECTED:
            	connectionState = STATE_CONNECTED;
            	invalidateOptionsMenu();
        		// This progress dialog stays up until MSG_DISCONNECTED or MSG_TRANS_TIMEOUT
        		// dismisses it.
        		showProgress("Detecting GATT services and characteristics...");
                break;
            case MSG_DISCONNECTED:
            	connectionState = STATE_DISCONNECTED;
            	invalidateOptionsMenu();
            	dismissProgress();
            	
    			// Empties the GATT lists so stale services are not shown after the link drops.
    			Fragment frag = getSupportFragmentManager().findFragmentByTag("0"); // HACK: get index
    			if (frag != null && frag instanceof DeviceGattFragment) {
    				((DeviceGattFragment) frag).clearServiceAdapters();
    			}
            	break;
            case MSG_SERVICES_DISCOVERED:
    			Fragment deviceGattFragment = getSupportFragmentManager().findFragmentByTag("0"); // HACK: get index
            	if (deviceGattFragment != null && deviceGattFragment instanceof DeviceGattFragment) {
                	((DeviceGattFragment) deviceGattFragment).setupServiceAdapters(bleConnection.getGatt());
            	}
            	
            	ActionBar actionBar = getSupportActionBar();
            	// Tab count toggles the OAD tab: with 2 tabs and a matching service, OAD is
            	// appended; with 3 tabs and none, tab 0 is selected first so the removed tab is
            	// not the selected one.
            	if (hasGattServices()) {
            		// Add the OAD tab once
            		if (actionBar.getTabCount() == 2) {            		
                        Tab tab = actionBar.newTab().setText("OAD").setTabListener(DeviceControlActivity.this);
                        actionBar.addTab(tab);
            		}
            	} else {
            		// Drop the OAD tab after switching to the first one
            		if (actionBar.getTabCount() == 3) {            		
                        actionBar.setSelectedNavigationItem(0);
                        actionBar.removeTabAt(2);
            		}
            	}
            	break;
            case MSG_TRANS_TIMEOUT:
            	dismissProgress();
            	break;
            case MSG_CHAR_WRITE: 
            	byte[] value = message.getData().getByteArray("extra_value");
            	// The bytes are decoded with the platform default charset.
            	getSupportActionBar().setTitle(new String(value));
            	break;
            case MSG_CONNECT_TIMEOUT:
            	connectionState = STATE_DISCONNECTED;
            	invalidateOptionsMenu();
            	// The state returns to DISCONNECTED, so the connect item is shown again.
            	ToastUtils.showToast(DeviceControlActivity.this, "Connect timeout");
                break;
            }
        }
        
    }
    
    private Handler handler = new ConnectionHandler();
    
    /**
     * Forwards proxy events to the handler as messages, so all state changes are made in
     * handleMessage.
     */
    private final BleGattCallback gattListener = new BleGattCallback() {


        @Override
        public void onConnected(String address) {
        	handler.sendEmptyMessage(MSG_CONNECTED);
        }

        @Override
        public void onConnectTimeout(String address) {
        	handler.sendEmptyMessage(MSG_CONNECT_TIMEOUT);
        }

        @Override
        public void onDisconnected(String address) {
        	handler.sendEmptyMessage(MSG_DISCONNECTED);
        }

        @Override
        public void onServicesDiscovered(String address) {
        	// The handler is given to the proxy only once services are known, before the discovery
        	// message is posted.
        	bleConnection.addHandler(handler);
        	handler.sendEmptyMessage(MSG_SERVICES_DISCOVERED);
        }
        

		@Override
		public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // UUIDs are compared as strings; only successful writes to the device name
                // characteristic update the title.
                if (GattUuids.deviceNameCharUuid.toString().equals(characteristic.getUuid().toString())) {
	            	Bundle bundle = new Bundle();
	                byte[] value = characteristic.getValue();
	                bundle.putByteArray("extra_value", value);
	                MessageSender.sendMessage(handler, MSG_CHAR_WRITE, bundle);
                }
            }
		}

    };

    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {

		/**
		 * Tracks the bonding progress and connects to the device once it is bonded.
		 */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing state extra is treated as BOND_NONE, which only dismisses the progress
                // dialog.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                switch (state) {
                case BluetoothDevice.BOND_BONDING:
                    LogUtils.logInfo(TAG, "BluetoothDevice.BOND_BONDING");
                	showProgress(getString(R.string.status_bluetooth_bonding));
                    break;
                case BluetoothDevice.BOND_BONDED:
                	dismissProgress();
                	// Bond events for other devices dismiss the progress dialog but start no
                	// connection.
                	if (device.getAddress().equals(deviceAddress)) {
                		connectDevice(deviceAddress);
                	}
                    break;
                case BluetoothDevice.BOND_NONE:
                    LogUtils.logError(TAG, "BluetoothDevice.BOND_NONE");
                	dismissProgress();
                    break;
                } 
            } 
        }
    };

    /**
     * Returns true if any one of the three services is present; returns false while the proxy has
     * no GATT object.
     */
    private boolean hasGattServices() {
        BluetoothGatt gatt = bleConnection.getGatt();
        if (gatt != null) {
        	BluetoothGattService bleService = gatt.getService(GattUuids.bleServiceUuid);
        	BluetoothGattService customService = gatt.getService(BleUuids.customServiceUuid);
        	BluetoothGattService oadService = gatt.getService(GattUuids.oadServiceUuid);
        	return bleService != null || customService != null || oadService != null;
        }
        return false;
    }

}
