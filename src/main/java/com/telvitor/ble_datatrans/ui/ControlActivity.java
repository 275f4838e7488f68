/*
 * Runs the device control screen for one BLE connection: three bottom tabs (data view, transfer,
 * sync), and for the sync tab a strip of action-bar tabs backed by RegActionFragment instances.
 * currentTab and actionTab are shared across the tab callbacks. They are written to preferences in
 * onSaveInstanceState and read back in onCreate only when the launching intent carries no device
 * model. Local broadcasts from LeProxy drive the RSSI display, dismiss the failure dialog on
 * reconnect, and on disconnect post to the handler, which shows that dialog. The action-bar button
 * does something different for each bottom tab, and on the transfer tab its label doubles as a
 * start/cancel state.
 */
package com.telvitor.ble_datatrans.ui;

import app.ble.fragment.DataTransFragment;
import app.ble.fragment.RegActionFragment;
import app.ble.fragment.TransferFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import app.ble.util.DialogUtils;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import app.ble.util.RssiIconUtils;
import app.deviceinfo.DeviceInfoType;
import app.bluetooth2.LeProxy;
import app.util.LogWriter;
import app.util.ToastUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.DeviceModel;

import com.telvitor.ble_datatrans.R;
import com.telvitor.base_lib.widgets.TimerView;

import base.BaseActivity;

import ui.dialog.ItemPickerDialog;

import java.util.ArrayList;
import java.util.List;

/*
 该类负责功能操作的切换
 * */
public class ControlActivity extends BaseActivity implements TabHost.OnTabChangeListener,
        ActionBar.TabListener {

	/**
	 * Action strings carry this class's full name as a prefix; ACTION_SYNC_DATA and
	 * ACTION_SYNC_CANCEL are sent from here, while ACTION_SYNC_DONE is only listened for.
	 */
	private static final String ACTION_SYNC_DATA = ControlActivity.class.getName() + ".ACTION_SYNC_DATA";
	private static final String ACTION_SYNC_CANCEL = ControlActivity.class.getName() + ".ACTION_SYNC_CANCEL";
	private static final String ACTION_SYNC_DONE = ControlActivity.class.getName() + ".ACTION_SYNC_DONE";
	private static final String EXTRA_SELECTED_TAB = ControlActivity.class.getName() + ".EXTRA_SELECTED_TAB";
	private static final String EXTRA_TAB_INDEX = ControlActivity.class.getName() + ".EXTRA_TAB_INDEX";

	// ******************* 变量 ******************* //

	// 动作栏选项卡对应的 Fragment
	private final RegActionFragment[] tabFragments = new RegActionFragment[6];
	/**
	 * Bottom tab titles, which also serve as fragment tags, so findFragmentByTag(tabTitles[0]) and
	 * tabTitles[1] reach the data and transfer fragments.
	 */
	private String[] tabTitles;
	/**
	 * Labels and fragment tags of the action tabs; entry i belongs to tabFragments[i], and
	 * setupActionTabs only shows indices below this array's length.
	 */
	private String[] tabTags;
	private FragmentTabHost tabHost;
	/**
	 * Context reference used inside the anonymous listeners.
	 */
	private ControlActivity self;

	/**
	 * Assigned in onCreate after the tabs are set up; statusPoller and the sync branch of the
	 * action button rely on it being set by then.
	 */
	private LeProxy bleDevice;
	private DeviceModel deviceModel;

	// 上一次点选的下方栏的位置
	private int currentTab = 0;
	// 上一次点选的上方动作栏的位置
	private int actionTab = 0;

	/**
	 * These views come from the layout and from the custom action bar built in
	 * setupCustomActionBar.
	 */
	private TimerView timerView;
	private ImageView statusIcon;
	private TextView rssiText;
	private Button actionButton;

	// 界面是否处于活动状态
	private boolean active;
	/**
	 * Stays null if initFileLogger fails, which is why logToFile checks it.
	 */
	private LogWriter fileLogger;
	/**
	 * The sync-failed dialog while it is showing, otherwise null; this null check keeps a second
	 * copy from opening.
	 */
	private AlertDialog dialog;
	/**
	 * Running count, used only in the lifecycle log lines.
	 */
	private int fragmentCount;

	// ******************* 事件监听 ******************* //

	// 处理同步配置失败
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message opens the sync-failed dialog, whatever its what value; the disconnect
			// branch sends 0. statusPoller, dismissRunnable and the logger header are posted on
			// this same handler.
			showSyncFailedDialog();
		}
	};

	/**
	 * Registered recursively in onCreate, so nested fragments also change the count.
	 */
	private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
		@Override
		public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
			super.onFragmentCreated(fm, f, savedInstanceState);
			LogUtils.logError(tag, "onFragmentCreated() - " + f.getClass().getSimpleName() + ", fragment count: " + ++fragmentCount);
		}

		@Override
		public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
			super.onFragmentDestroyed(fm, f);
			LogUtils.logError(tag, "onFragmentDestroyed() - " + f.getClass().getSimpleName() + ", fragment count: " + --fragmentCount);
		}
	};

	/**
	 * Posted once from onCreate with a 1000 ms delay; it does not repost itself, so default
	 * notifications are enabled a single time.
	 */
	private final Runnable statusPoller = new Runnable() {
		@Override
		public void run() {
			bleDevice.enableDefaultNotify();
		}
	};

	// BLE 连接状态与同步广播
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("LeProxy.ACTION_RSSI".equals(intent.getAction())) {
				int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0);
				// A reading of 127 is ignored, leaving the previous text and icon; a missing extra
				// reads as 0 and is shown.
				if (rssi != 127) {
					rssiText.setText(String.valueOf(rssi));
					RssiIconUtils.setRssiIcon(statusIcon, rssi);
				}
			}
			// Bluetooth low energy 蓝牙连接成功广播
			else if ("LeProxy.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
				// A reconnect closes any sync-failed dialog that is still open.
				dismissDialog();
			}
			// Bluetooth low energy 蓝牙连接断开广播
			else if ("LeProxy.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
				// The UI is reset only while the activity exists; the failure dialog is then
				// requested through the handler, and showSyncFailedDialog applies its own checks.
				if (!isDestroyed()) {
					timerView.stop();
					//显示是否连接成功
					rssiText.setText("0");
					statusIcon.setImageResource(R.mipmap.ic_stat_bluetooth_unconnected);
					DialogUtils.dismissProgress();
					handler.sendEmptyMessage(0);
				}
			}
			//数据同步完成广播，取消超时提示弹窗
			else if (ACTION_SYNC_DONE.equals(intent.getAction())) {
				// The pending timeout is dropped so it cannot fire after a completed sync; the
				// progress dialog is closed at once.
				handler.removeCallbacks(dismissRunnable);
				DialogUtils.dismissProgress();
			}
		}
	};

	/**
	 * The button's meaning follows currentTab: clear data, clear address or cancel sending, or
	 * start a sync.
	 */
	private final View.OnClickListener actionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (currentTab) {
			case 0:
				((DataTransFragment) getSupportFragmentManager().findFragmentByTag(tabTitles[0])).clearData();
				break;
			case 1:
				String btnClear = ControlActivity.this.getResources().getString(R.string.btn_clear_address);
				String btnCancel = ControlActivity.this.getResources().getString(R.string.btn_cancel);
				// The label is the state here: "clear address" asks for confirmation, and
				// resetClickListener then starts sending and relabels to "cancel"; pressing
				// "cancel" saves keys, stops sending and restores the label.
				TextView button = (Button) v;
                if(button.getText().toString().equals(btnClear)) {
                    DialogUtils.showConfirm(self, R.string.msg_clear_ble, resetClickListener);
                } else if (button.getText().toString().equals(btnCancel)) {
					((TransferFragment) getSupportFragmentManager().findFragmentByTag(tabTitles[1])).saveKeys();
					setSyncRunning(false);
					button.setText(btnClear);
				}
				break;
			case 2:
				if (!bleDevice.isConnected()) {
					ToastUtils.showToastResId(self, R.string.msg_please_paired);
					return;
				}
				// The tag is the tabFragments index set in setupActionTabs, not the visible
				// position; e.g. for CC2340_R5_MS the tags shown are 0, 1, 3 and 5.
				int tabIndex = (Integer) getSupportActionBar().getSelectedTab().getTag();
				// Tag 4 sends no sync broadcast; any other tag goes out as EXTRA_SELECTED_TAB.
				if (tabIndex != 4) {
					//点击传输，传递一键传输选项卡的index
					Intent intent = new Intent(ACTION_SYNC_DATA);
					intent.putExtra(EXTRA_SELECTED_TAB, tabIndex);
					LocalBroadcastManager.getInstance(self).sendBroadcast(intent);
				}
				break;
			}
		}
	};

	/**
	 * Cancelling the progress dialog closes it and broadcasts ACTION_SYNC_CANCEL; any
	 * dismissRunnable already posted still runs later and only closes the progress again.
	 */
	private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
		public void onCancel(DialogInterface inter) {
			DialogUtils.dismissProgress();
			// 广播通知一键传输选项卡，同步取消
			Intent intent = new Intent(ACTION_SYNC_CANCEL);
			LocalBroadcastManager.getInstance(self).sendBroadcast(intent);
		}
	};

	/**
	 * Timeout posted by showSyncProgress.
	 */
	private final Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			DialogUtils.dismissProgress();
		}
	};

	/**
	 * Passed to DialogUtils.showConfirm when the user asks to clear the module address.
	 */
	private final DialogInterface.OnClickListener resetClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			//同步按键值
			setSyncRunning(true);
			//ACTION_BAR前两个按钮文字，'清除模块ID'切换为'取消'
			actionButton.setText(R.string.btn_cancel);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control2);
		// The screen stays on for as long as this activity holds the flag; onDestroy clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		self = this;
		// 监听所有 Fragment 生命周期
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, true);

		// 在 ControlActivity 里面记录当前时间
		PrefsUtils.putPrefLong(this, "enter_tc_time", System.currentTimeMillis());

		// 设置数据是否加密处理
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// These static flags live on LeProxy, so every LeProxy user sees the values read here.
		LeProxy.encodingEnabled = preferences.getBoolean("encode", false);
		LeProxy.decodingEnabled = preferences.getBoolean("data_head", true);
		LogUtils.logDebug(tag, "数据是否加密：" + LeProxy.encodingEnabled + "，是否带数据头：" +
				LeProxy.decodingEnabled);

		// 设置型号、传感器
		DeviceModel model = (DeviceModel) getIntent().getSerializableExtra("LeProxy.EXTRA_MODEL_NUMBER");
		// A model from the intent wins, and both tab indices stay 0; otherwise the model and both
		// tab positions come back from the values stored in onSaveInstanceState.
		if (model != null) {
			deviceModel = model;
		} else {
			// 上次选择的设备型号序列、底部选项卡索引和动作底部选项卡索引
			int index = PrefsUtils.getPrefInt(this, "model_number_index",
                    DeviceModel.UNKNOWN.ordinal());
			// 获取上一次选择的型号
			deviceModel = DeviceModel.values()[index];
			// 获取存储的目前fragment的位置和数据动作下拉列表
			currentTab = PrefsUtils.getPrefInt(this, "bottom_tab_index", 0);
			actionTab = PrefsUtils.getPrefInt(this, "action_tab_index", 0);
		}
		// setupTabs can select a restored tab and so reach onTabChanged, which uses actionButton
		// and, for tab 2, tabFragments; both are prepared first.
		setupCustomActionBar();
		// 创建动作栏选项卡对应的 Fragment
		createTabFragments();
		setupTabs();

		// 注册 Service 广播回调函数
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, buildIntentFilter());
		// Obtained only after the tabs exist, so nothing reached from setupTabs may touch
		// bleDevice.
		bleDevice = LeProxy.getInstance(this);
		bleDevice.sendRequest(DeviceInfoType.Software_Revision);
		// bleDevice must be set before this callback runs one second later.
		handler.postDelayed(statusPoller, 1000);
		// Enables showSyncFailedDialog; onBackPressed clears it again.
		active = true;
		// 后台记录文件
		initFileLogger();

		// 型号未知时要求用户选择型号
		if (deviceModel == DeviceModel.UNKNOWN) {
			// The picker's choice replaces deviceModel, the title and the action-tab fragments.
			showModelPicker();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		if (fileLogger != null) {
			fileLogger.quit();
		}
		// Stops the timer that setupTabs started.
		timerView.stop();
	}

	@Override
	public void onBackPressed() {
		// active is cleared so no failure dialog opens while leaving, and the receiver is
		// unregistered right after the disconnect so later broadcasts no longer reach this screen;
		// onDestroy unregisters it again.
		super.onBackPressed();
		active = false;
		bleDevice.disconnect3();
		dismissDialog();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}

	/**
	 * 初始化 fileLogger，把设备信息写入日志文件。
	 */
	private void initFileLogger() {
		try {
			// The address loses its colons and gains a 0x prefix, e.g. 11:22:33:44:55:66 gives the
			// file BLE#0x112233445566.txt.
			String bleName = "0x" + bleDevice.getAddress().replaceAll(":", "");
			String filename = "BLE#" + bleName + ".txt";
			fileLogger = new LogWriter(getExternalFilesDir("").getAbsolutePath(),filename);
			// The header is written 100 ms later on the main thread, as a separator plus the model
			// title on one line.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fileLogger.log("**************************************");
					fileLogger.log(getModelTitle().replace('\n', ' '));
				}
			}, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * State goes to shared preferences rather than to outState; onCreate reads it back when no
	 * model arrives in the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		LogUtils.logError(tag, "onSaveInstanceState() - " + deviceModel + ", mCurFragmentIndex=" + currentTab
				+ ", mActionTabIndex=" + actionTab);

		PrefsUtils.putPrefInt(this, "model_number_index", deviceModel.ordinal());
		PrefsUtils.putPrefInt(this, "bottom_tab_index", currentTab);
		PrefsUtils.putPrefInt(this, "action_tab_index", actionTab);
	}

	/**
	 * Only logs; restoring happens in onCreate through preferences.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		LogUtils.logError(tag, "onRestoreInstanceState()");
	}

	// ******************* 数据单元 ******************* //

	/**
	 * 底下选项卡切换按键回调
	 * @param tabId 下方选项卡标签
	 */
	@Override
	public void onTabChanged(String tabId) {
		// The index is 0 for data, 1 for transfer and 2 for sync, in the order setupTabs adds
		// them.
		currentTab = tabHost.getCurrentTab();
		LogUtils.logError(tag, "onTabChanged() - " + currentTab);
		// TabHost 单页切换状态
		// 当前被选中：font_black；默认：font_blue
		highlightTab(currentTab);
		// Get the TransferFragment and DataTransFragment
		TransferFragment transferFragment = (TransferFragment) getSupportFragmentManager().findFragmentByTag(tabTitles[1]);
		DataTransFragment dataTransFragment = (DataTransFragment) getSupportFragmentManager().findFragmentByTag(tabTitles[0]);
		// Tabs 0 and 1 drop the action-bar tabs; tabs 0 and 2 stop sending and the transfer timer;
		// only tab 0 keeps the data fragment's receiver registered.
		switch (currentTab) {
			case 0:
				resetActionBar();
				setSyncRunning(false);
				if (transferFragment != null) {
					transferFragment.stopDataTimer();
				}
				if (dataTransFragment != null) {
					dataTransFragment.registerReceiver();
				}
				break;
			case 1:
				resetActionBar();
				if (dataTransFragment != null) {
					dataTransFragment.unregisterReceiver();
					dataTransFragment.resetStartCheck();
				}
				break;
			case 2:
				setupActionTabs();
				setSyncRunning(false);
				if (transferFragment != null) {
					transferFragment.stopDataTimer();
				}
				if (dataTransFragment != null) {
					dataTransFragment.unregisterReceiver();
					dataTransFragment.resetStartCheck();
				}
				break;
			default:
				break;
		}
		// 选项卡改变的时候更改actionbar显示的操作
		updateActionButton();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Nothing
	}

	/**
	 * 切换到动作栏选项卡时添加或重新附加对应的 fragment
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tag is the tabFragments index; a fragment already added is shown again, otherwise it
		// is added to the same container the bottom tabs use.
		int position = (Integer) tab.getTag();
		if (tabFragments[position].isAdded()) {
			ft.show(tabFragments[position]);
		} else {
			ft.add(R.id.realtabcontent, tabFragments[position], tabTags[position]);
		}
		// Stores the visible position, not the tag; e.g. for CC2340_R5_MS, selecting tag 5 stores
		// 3, which setupActionTabs later passes to setSelectedNavigationItem.
		actionTab = tab.getPosition();
	}

	/**
	 * 离开动作栏选项卡时把对应的 fragment 从 Activity 中分离
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = (Integer) tab.getTag();
		// Hidden rather than removed, so the fragment keeps its view and state until it is shown
		// again.
		ft.hide(tabFragments[position]);
	}

	private void resetActionBar() {
		// Removes the action tabs that setupActionTabs built and returns to standard navigation
		// with the title shown.
		ActionBar ab = getSupportActionBar();
		ab.removeAllTabs();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
	}

	private void createTabFragments() {
		// Builds six new fragments, each holding the current deviceModel and its own index;
		// earlier instances in the array are replaced, so this runs again whenever deviceModel
		// changes.
		for (int i = 0; i < tabFragments.length; i++) {
			Bundle bundle = new Bundle();
			// 创建带参数的 Fragment
			// 将 deviceModel 当参数，就是传感器
			bundle.putSerializable("LeProxy.EXTRA_MODEL_NUMBER", deviceModel);
			bundle.putInt(EXTRA_TAB_INDEX, i);
			tabFragments[i] = new RegActionFragment();
			tabFragments[i].setArguments(bundle);
		}
	}

	public boolean isSyncTab() {
		// True only while the sync tab, index 2, is current.
		return currentTab == 2;
	}

	public void showSyncProgress(int msgRes, int duration) {
		// duration is in milliseconds; e.g. 5000 closes the progress after five seconds unless
		// ACTION_SYNC_DONE removes the timeout first.
		DialogUtils.showCancelableProgress(this, msgRes, cancelListener);
		handler.postDelayed(dismissRunnable, duration);
	}

	public void logToFile(String logStr) {
		if (fileLogger != null) {
			fileLogger.log(logStr);
		}
	}

	// 按键数据
	private void setSyncRunning(boolean on) {
		// FragmentTabHost creates the transfer fragment only when its tab is first shown, so
		// before that this does nothing.
		TransferFragment tf = (TransferFragment)
                getSupportFragmentManager().findFragmentByTag(tabTitles[1]);
		if (tf == null) return;

		if (on) {
			tf.startSending();
		} else {
			tf.stopSending();
		}
	}

	// ******************* UI 处理 ******************* //

    private String getModelTitle() {
        // The title is parsed from the stored model string, while the switch tests the deviceModel
        // field, so the two can refer to different models.
        String modelText = PrefsUtils.getPrefString(this, "model_number_string", "");
        DeviceModel model = DeviceModel.fromName(modelText);

        try {
            switch (deviceModel) {
                case PHY6202:
                case CC2340_R5:
                case CC2640_R2:
                case CC2640:
                case CC2541:
                case CC2642_R1:
                case CC2642_R2: {
                    // The digit right after the first '#' is the module id and the digit two
                    // places later is the hardware index; e.g. "ABC#1_2" gives from 4, id 1 and
                    // index 2, so msg_device_model2 is used.
                    int from = modelText.indexOf('#') + 1;
                    Integer moduleId = Integer.valueOf(modelText.substring(from, from + 1));
                    int hwIndex = Integer.valueOf(modelText.substring(from + 2, from + 3));

                    if (hwIndex > 1) {
                        return getString(R.string.msg_device_model2, model.toString(), moduleId, moduleId);
                    } else {
                        return getString(R.string.msg_device_model1, model.toString(), moduleId, moduleId);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logWarn(tag, "解析模组型号时发生异常：" + model.toString());
            return model.toString();
        }
        // Models outside the list above use their name unchanged.
        return deviceModel.toString();
    }

    /**
     * 选择模组型号，显示型号下拉列表、设置标题等
     */
    private void showModelPicker() {
        // Names are listed in ordinal order, so the picker position equals the ordinal that
        // onModelSelected uses.
        int size = DeviceModel.values().length;
        String[] models = new String[size];
        for (int i = 0; i < size; i++) {
            models[i] = DeviceModel.values()[i].toString();
        }
        ItemPickerDialog dialog = new ItemPickerDialog(this, models, false);
        dialog.setItemSelectListener((pos, model) -> onModelSelected(pos, model));
        dialog.show();
    }

    private void onModelSelected(int pos, String periph) {
        Log.i(tag, "用户选择型号：" + periph);

        // pos indexes DeviceModel.values() in the same order as the list built in showModelPicker.
        deviceModel = DeviceModel.values()[pos];

        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
        title.setText(getModelTitle());

        // Fragments are rebuilt so their arguments carry the newly chosen model.
        createTabFragments();
    }

    private void setupActionTabs() {
        ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        // 数据动作tab，根据模组型号选择是否加入 Tab
        int tmp = actionTab;
        List<Integer> index = new ArrayList<>();
        index.add(0);
        index.add(1);

        // Tags per model: CC2640_R2 shows 0–3, CC2340_R5_MS shows 0, 1, 3 and 5, PHY6202 shows 0
        // and 1, and every other model shows 0–4.
        switch (deviceModel) {
            case CC2640_R2:
                index.add(2);
                index.add(3);
                break;
            case CC2340_R5_MS:
                index.add(3);
                index.add(5);
                break;
            case PHY6202:
                // nothing
                break;
            default: {
                index.add(2);
                index.add(3);
                index.add(4);
                break;
            }
        }

        for (int i = 0; i < tabTags.length; i++) {
            if (index.contains(i)) {
                ab.addTab(ab.newTab().setTag(i)
                        .setText(tabTags[i])
                        .setTabListener(this));
            }
        }
        // Restores a position among the tabs just added, not a tag; position 2 is tag 2 for the
        // default models but tag 3 for CC2340_R5_MS.
        ab.setSelectedNavigationItem(tmp);
    }

    private void resetTabBackgrounds() {
		// 针对下方选项卡
		if (tabHost != null) {
			// 把所有的页面都设为默认背景
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
				// 背景样式选择和点击效果
				tabHost.getTabWidget().getChildAt(i)
						.setBackground(getResources().getDrawable(
                            R.mipmap.tab_indicator_holo));
		}
	}

	/**
	 * 当前选中的底部选项卡变色
	 * @param curIndex 当前页面索引
	 */
	private void highlightTab(int curIndex) {
		// The current tab's text turns black and the others blue; centering and the 16 sp size are
		// set again on every call.
		for (int i = 0;  i < tabHost.getTabWidget().getChildCount(); i++) {
			// 颜色反向切换
			int color = (i == curIndex) ? R.color.font_black : R.color.font_blue;
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(color));
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(16.0f);
		}
	}

	/**
	 * 显示同步失败提示框
	 */
	private void showSyncFailedDialog() {
		// Opens only while active, while no FirmwareUpdateDialog is showing and while no earlier
		// copy is open; OK leaves the screen through onBackPressed, and Cancel just closes the
		// dialog.
		if (active && !FirmwareUpdateDialog.showing && dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.msg_tip);
            builder.setMessage(R.string.msg_sync_try_again2);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
            			})
			.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
			// Clearing the field on dismiss lets a later disconnect show the dialog again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					dialog = null;
				}
			});
			dialog.show();
		}
	}

	private void dismissDialog() {
		// The dismiss listener also clears the field; clearing it here as well leaves no stale
		// reference either way.
		Dialog current = dialog;
		if (current != null) {
			current.dismiss();
			dialog = null;
		}
	}

	private void updateActionButton() {
		// The tab 1 label is compared by actionClickListener, so these strings also act as button
		// state.
		switch (currentTab) {
			case 0:
				actionButton.setText(R.string.btn_clear_data);
				break;
            case 1:
                actionButton.setText(R.string.btn_clear_address);
                break;
			case 2:
				actionButton.setText(R.string.sync_config);
				break;
        }
	}

	private void setupTabs() {
		// timer view
		timerView = (TimerView) findViewById(R.id.timer);
		timerView.setVisibility(View.VISIBLE);
		// Stopped again on disconnect and in onDestroy.
		timerView.start();

		// The names of the tabs
		tabTitles = getResources().getStringArray(R.array.main_tab_titles);
		// The tags of the action tabs
		tabTags = getResources().getStringArray(R.array.action_tab_tags);

		// 把 tab 附加到 activity
		tabHost = (FragmentTabHost) findViewById(R.id.main_tabhost);
		// realtabcontent is also the container that onTabSelected adds action fragments to.
		tabHost.setup(this, getSupportFragmentManager(),
				R.id.realtabcontent);
		// 背景样式
		tabHost.setBackgroundColor(getResources().getColor(R.color.white));
		// 最主要的选项卡
		for (int i = 0; i < tabTitles.length; i++) {
			TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i]);
			spec.setIndicator(tabTitles[i]);
			switch (i) {
			case 0:
				tabHost.addTab(spec, DataTransFragment.class, null);
				break;
			case 1:
				// 传递 Intent 参数
				Bundle bundle = getIntent().getExtras();
				// The transfer fragment receives the launching intent's extras as its arguments.
				tabHost.addTab(spec, TransferFragment.class, bundle);
				break;
			case 2:
				// A plain placeholder fragment; the sync content comes from the action-bar
				// fragments.
				tabHost.addTab(spec, Fragment.class, null);
				break;
			}
		}
		// Highlighting happens before selection because when the index is already current,
		// setCurrentTab does not call onTabChanged.
		int index = currentTab;
		// OnTabChanged，新增和删除对应子页fragment
		tabHost.setOnTabChangedListener(this);
		// 恢复默认背景
		resetTabBackgrounds();
		// 当前被选中：font_black；默认：font_blue
		highlightTab(index);
		// 设置选中的tab
		tabHost.setCurrentTab(index);
	}

	private void setupCustomActionBar() {
		// Call getActionbar() from support package for the support ActionBar
		// object
		ActionBar ab = getSupportActionBar();
		// The custom view holds the back button, the model title, the status icon, the RSSI text
		// and the action button.
		View v = getLayoutInflater().inflate(R.layout.action_bar, null);
		v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) v.findViewById(R.id.title)).setText(getModelTitle());
		statusIcon = (ImageView) v.findViewById(R.id.ble_stat_icon);
		rssiText = (TextView) v.findViewById(R.id.ble_rssi_text);
		actionButton = (Button) v.findViewById(R.id.action_button);
		actionButton.setOnClickListener(actionClickListener);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(v, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
		// Gives the button its first label from currentTab, which may have been restored from
		// preferences.
		updateActionButton();
	}

	// 要收集的广播
	private IntentFilter buildIntentFilter() {
		// Holds the four actions that syncReceiver handles, one per branch.
		IntentFilter filter = new IntentFilter();
		filter.addAction("LeProxy.ACTION_GATT_CONNECTED");
		filter.addAction("LeProxy.ACTION_GATT_DISCONNECTED");
		filter.addAction("LeProxy.ACTION_RSSI");

		filter.addAction(ACTION_SYNC_DONE);
		return filter;
	}
}
