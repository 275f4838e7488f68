/*
 * Lists the connected beacon's register parameters, reads them one at a time, writes edited values
 * back, and offers a firmware update when a newer package is stored. Commands go out through
 * BeaconLeManager, and replies come back as local broadcasts to gattReceiver. currentIndex and
 * reading together record which row a reply belongs to: -1 means idle, while a read sweep advances
 * row by row, and a single write resets to idle after its reply. The firmware version is compared
 * with the stored package to decide whether the tip view offers the update dialog.
 */
package app.beacon.ui;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.base_lib.widgets.TipTextView;

import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;

import ble.DeviceModel;

import app.firmware2.FwRevisionInfo;
import app.firmware.FirmwareVersionDb;
import app.ui.ParamAdapter;
import app.device.BeaconField;
import app.update.FileLogger;
import app.update.VersionUtil;
import app.util.ToastUtils;

import dialog.CheckDialog;

import base.BaseActivity;
import base.ProgressFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.HexUtil;

public class BeaconParamsFragment extends ProgressFragment implements View.OnClickListener {
    private TipTextView tipView;
    private ListView paramList;

    private BeaconLeManager bleManager;
    private ParamAdapter paramAdapter;

    /**
     * Row that the next register reply fills, or -1 when no request is outstanding; -1 is also
     * what onClick requires before starting a read.
     */
    private int currentIndex = -1;
    private boolean reading;
    private FwRevisionInfo beaconInfo;

    /**
     * Registered in onCreate and unregistered in onDestroy, so replies are received for the whole
     * fragment lifetime, even before the view exists.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] data = intent.getByteArrayExtra(".util.BeaconLeProxy.EXTRA_DATA");
            switch (intent.getAction()) {
                case ".util.BeaconLeProxy.ACTION_FIRMWARE_REVISION":
                    // The revision bytes are decoded with the platform default charset and trimmed
                    // before the version comparison.
                    String firmwareVersion = new String(data).trim();
                    checkFirmwareVersion(firmwareVersion);
                    tipView.setText(firmwareVersion);
                    break;
                case ".util.BeaconLeProxy.ACTION_REG_DATA":
                    storeParamValue(data);
                    break;
            }
        }
    };

    /**
     * When no update package is stored, beaconInfo is null and the tip stays plain. Otherwise both
     * version names are turned into integers, and only a stored version greater than the device's
     * adds the dot and makes the tip open the upgrade prompt.
     */
    private void checkFirmwareVersion(String currentVersion) {
        if (beaconInfo != null) {
            int v1 = VersionUtil.versionNameToInt(currentVersion);
            int v2 = VersionUtil.versionNameToInt(beaconInfo.versionName);
            if (v2 > v1) {
                tipView.setDotVisible(true);
                tipView.setOnClickListener(this);
            }
        }
    }

    private void storeParamValue(byte[] data) {
        // A reply that arrives while idle (-1), or for an index outside the adapter, is ignored.
        if (currentIndex >= 0 && currentIndex < paramAdapter.getCount()){
            paramAdapter.getItem(currentIndex).value = data;
            paramAdapter.notifyDataSetChanged();
            if (paramList != null) {
                paramList.setSelection(currentIndex);
            }

            if (reading) {
                ++currentIndex;
                // With 5 rows, storing row 3 moves the index to 4, and 4 < 4 is false, so rows 0
                // to 3 are read and the sweep ends, hiding the progress.
                if (currentIndex < paramAdapter.getCount()-1) {  // the last item is not read
                    bleManager.writeCommandAndCheck(paramAdapter.getItem(currentIndex));
                }
                else {
                    Log.i("BeaconParamsFragment", "Beacon寄存器全部读取完成");
                    currentIndex = -1;
                    dismissProgress();
                }
            }
            else {
                // A reply to a single write puts the fragment back to idle.
                currentIndex = -1;
            }
        }
    }

    /**
     * Converts the edited text to bytes according to the field type, then sends it as a single
     * write (not a sweep) for the given row.
     */
    private void writeParam(int index, BeaconField f, String value) {
        byte[] data = null;

        switch (f) {
            case prefix_0:
            case prefix_1:
            case prefix_2:
            case uuid_0:
            case uuid_1:
            case uuid_2:
            case tx_power_0:
            case tx_power_1:
            case tx_power_2:
                data = HexUtil.hexToBytes(value);
                break;

            case tx_power:
            case password:
            case adv_mode:
            case user_id:
            case role:
            case eddystone_url:
            case eddystone_uid:
            case adv_type_0:
            case adv_type_1:
            case adv_type_2:
                data = HexUtil.hexToBytes(value);
                break;

            case ble_name:
                data = value.getBytes();
                break;

            case major_0:
            case minor_0:
            case major_1:
            case minor_1:
            case major_2:
            case minor_2:
            case major:
            case minor:
                // Decimal input becomes at least four hex digits before conversion, e.g. "300"
                // becomes "012c"; non-numeric input makes Integer.valueOf throw
                // NumberFormatException.
                value = String.format("%04x", Integer.valueOf(value));
                data = HexUtil.hexToBytes(value);
                break;

            case adv_interval:
            case login_timeout:
            case battery_sample_period:
            case battery_voltage_max:
            case battery_voltage_min:
                value = String.format("%04x", Integer.valueOf(value));
                // Same decimal-to-hex step as major and minor, but converted with
                // hexToUint16Bytes.
                data = HexUtil.hexToUint16Bytes(value);
                break;

            case connectable_adv_dur:
                int n = Integer.parseInt(value);
                // Only the low eight bits of the parsed number are sent, e.g. 10 is sent as 0x0A.
                data = new byte[]{(byte) n};
                break;
        }

        // Marks the coming reply as a single write for this row, so storeParamValue updates the
        // row and then goes back to idle.
        reading = false;
        currentIndex = index;

        bleManager.writeCommandAndRegistration(f, data);
    }

    private void confirmFirmwareUpgrade() {
        /// 版本升级提示。
        String content = getString(StringRes.fw_update_prompt, beaconInfo.versionName);
        // The prompt's text includes the stored package version, and its check label shows the
        // package content. BeaconFwUpdateDialog is created and shown from the onCancel callback,
        // using the hosting activity as its BaseActivity.
        new CheckDialog(getActivity()).setCheckedByDefault(false)
                .setMessage(content).setCheckLabel(beaconInfo.content)
                .setListener(new CheckDialog.CheckDialogListener() {
                    @Override
                    public void onConfirm(CheckDialog dlg, boolean checked) {
                    }

                    @Override
                    public void onCancel(CheckDialog dlg) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        new BeaconFwUpdateDialog(activity).show();
                    }
                }).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_beacon_params, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView deviceId = (TextView) view.findViewById(IdRes.tv_device_id);
        String address = BeaconPreferences.getDeviceAddress(getActivity());
        deviceId.setText(address);

        tipView = (TipTextView) view.findViewById(IdRes.v_tip);

        View testButton = view.findViewById(IdRes.btn_test);
        testButton.setOnClickListener(this);

        paramList = (ListView) view.findViewById(IdRes.lv_params);
        // paramAdapter already exists here, because onCreate runs before onViewCreated.
        paramList.setAdapter(paramAdapter);

        // 判断是否有升级包
        String typeName = BeaconPreferences.getModelNumberString(getActivity());
        // Loaded before either version check below, since checkFirmwareVersion reads it.
        beaconInfo = FirmwareVersionDb.load(getActivity(), typeName);

        // For the CC2541 model the version comes from saved preferences; other models ask the
        // device, and the answer arrives later as a firmware-revision broadcast.
        if (DeviceModel.fromName(typeName) == DeviceModel.CC2541) {
            String v = BeaconPreferences.getFirmwareVersion(getActivity());
            checkFirmwareVersion(v);
            tipView.setText(v);
        } else {
            bleManager.readSoftwareRevision();
        }
    }

    @Override
    protected void onCancelProgress(int id) {
        // Id 1 is the progress shown by the read sweep; cancelling it makes the fragment idle, so
        // late replies are dropped by the index check.
        if (1 == id) {
            currentIndex = -1;
            reading = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (IdRes.btn_test == v.getId()) {
            if (!bleManager.isConnected()) {
                ToastUtils.showToastResId(getActivity(), StringRes.disconnected);
                return;
            }

            FileLogger.logError("BeaconParamsFragment","### mCurrentIndex="+currentIndex);

            // The read starts only when idle, which also blocks it while a single write's reply is
            // still pending.
            if (currentIndex == -1) { // 在读取状态中，不再响应。
                showProgress(1, getString(StringRes.reading_params));
                reading = true;
                currentIndex = 0;
                bleManager.writeCommandAndCheck(paramAdapter.getItem(0));
            }
        }

        if (IdRes.v_tip == v.getId()) {
            confirmFirmwareUpgrade();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("extra_input_string");
            // The request code is used as the row index of the edited field.
            BeaconField f = paramAdapter.getItem(requestCode);
            writeParam(requestCode, f, value);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bleManager = BeaconLeManager.getInstance(getActivity());
        // The adapter is built before the receiver is registered, because storeParamValue uses it
        // for every register reply.
        paramAdapter = new ParamAdapter(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, BeaconLeManager.createIntentFilter());
    }
}
