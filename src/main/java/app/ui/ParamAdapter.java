package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvitor.ttc_beacon.ui.AdvModeSetActivity;
import com.telvitor.ttc_beacon.ui.AdvTypeSetActivity;
import com.telvitor.ttc_beacon.ui.EddystoneUIDSetLActivity;
import com.telvitor.ttc_beacon.ui.EddystoneURLSetLActivity;
import com.telvitor.ttc_beacon.ui.NameSetActivity;
import com.telvitor.ttc_beacon.ui.RegDecValueActivity;
import com.telvitor.ttc_beacon.ui.RegHexValueActivity;
import com.telvitor.ttc_beacon.ui.TxPowerSetActivity;

import java.util.ArrayList;
import java.util.List;

import app.device.BeaconField;
import app.device.DeviceModel;
import app.util.HexUtil;
import ble.beacon.BeaconPreferences;

/**
 * The beacon's registers with their last read values. The list depends on the beacon type: the
 * slot 1 and 2 registers only for the two-byte-mode beacons, the advertising types and battery
 * voltages only for CC2340_R5_TC; password is written at login and reset comes last, since it is
 * written and never read. A row whose value has been read opens the setter screen of its field,
 * with the row index as request code.
 */
public class ParamAdapter extends BaseAdapter {
    private final Fragment fragment;
    private final List<BeaconField> fields = new ArrayList<>();

    public ParamAdapter(Fragment fragment) {
        this.fragment = fragment;
        DeviceModel type = BeaconPreferences.getBeaconType(fragment.getActivity());
        boolean slots = type == DeviceModel.cc2640_1 || type == DeviceModel.cc2640_R2_1;
        for (BeaconField f : BeaconField.values()) {
            String name = f.name();
            if (f == BeaconField.password || f == BeaconField.reset
                    || (!slots && !name.startsWith("adv_type") && (name.endsWith("_1") || name.endsWith("_2")))
                    || (type != DeviceModel.CC2340_R5_TC && (name.startsWith("adv_type") || name.startsWith("battery_voltage")))) {
                continue;
            }
            fields.add(f);
        }
        fields.add(BeaconField.reset);
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public BeaconField getItem(int position) {
        return fields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final BeaconField f = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(f.code);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(f.value == null ? "" : format(f));
        convertView.setOnClickListener(v -> openSetter(position, f));
        return convertView;
    }

    private void openSetter(int position, BeaconField f) {
        Class<?> screen = setterOf(f);
        if (f.value == null || screen == null) return;
        Intent intent = new Intent(fragment.getActivity(), screen);
        intent.putExtra(".util.BeaconLeProxy.EXTRA_REG", f);
        intent.putExtra("extra_input_string", format(f));
        fragment.startActivityForResult(intent, position);
    }

    private static Class<?> setterOf(BeaconField f) {
        switch (f) {
            case ble_name: return NameSetActivity.class;
            case adv_mode: return AdvModeSetActivity.class;
            case adv_type_0: case adv_type_1: case adv_type_2: return AdvTypeSetActivity.class;
            case tx_power: case role: return TxPowerSetActivity.class;
            case eddystone_url: return EddystoneURLSetLActivity.class;
            case eddystone_uid: return EddystoneUIDSetLActivity.class;
            case battery_level: return null;
            default: return isDecimal(f) ? RegDecValueActivity.class : RegHexValueActivity.class;
        }
    }

    private static boolean isDecimal(BeaconField f) {
        switch (f) {
            case major_0: case minor_0: case major_1: case minor_1: case major_2: case minor_2:
            case major: case minor: case adv_interval: case login_timeout: case battery_sample_period:
            case battery_voltage_max: case battery_voltage_min: case connectable_adv_dur: case battery_level:
            case tx_power: case role:
                return true;
            default:
                return false;
        }
    }

    /**
     * The value as the setter screens take it: the name as text; major and minor big endian,
     * the other 16-bit registers low byte first (the advertising interval in ms, 0.625 ms a unit);
     * one-byte numbers in decimal; the rest as hex.
     */
    private static String format(BeaconField f) {
        byte[] v = f.value;
        if (f == BeaconField.ble_name) return new String(v).trim();
        if (!isDecimal(f)) return HexUtil.toHexString(v).replace(" ", "");
        if (v.length < 2) return String.valueOf(v.length == 0 ? 0 : v[0] & 0xFF);
        String name = f.name();
        int n = name.startsWith("major") || name.startsWith("minor")
                ? HexUtil.toUint16(v[0], v[1]) : HexUtil.toUint16(v[1], v[0]);
        return String.valueOf(f == BeaconField.adv_interval ? Math.round(n * 0.625f) : n);
    }
}
