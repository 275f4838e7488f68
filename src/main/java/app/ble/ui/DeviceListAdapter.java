/*
 * Holds scanned BLE devices for a list and shows, for each, its signal icon and RSSI, display
 * name, address, type label and advertised service count. An optional check mode adds a checkbox
 * per row. Selections are tracked by address in selectedAddresses, and each toggle reports the new
 * count to a SelectionListener. setCheckMode must run before any selection call, since it creates
 * the selection list. addDevice and refreshTimestamps do not notify the view; sortDevices,
 * clearDevices and setCheckMode do.
 */
package app.ble.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.bluetooth.BleDevice;

import app.ble.util.RssiIconUtils;
import com.telvitor.ble_datatrans.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @DESC     : BLE设备适配器
 **/
public class DeviceListAdapter extends BaseAdapter {

    private final Context context;
    private final List devices = new ArrayList();
    private boolean checkMode;
    /**
     * Addresses of checked devices; null until setCheckMode first runs.
     */
    private List selectedAddresses;
    private SelectionListener selectionListener;

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设备类型名称
     * */
    private String typeName(int deviceType) {
        // The default label shares its case with DEVICE_TYPE_UNKNOWN, so any unrecognised value
        // also yields "Unknown Type".
        switch (deviceType) {
            default:
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                return "Unknown Type";
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "Classic";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "Dual";
        }
    }

    /**
     * 添加新的蓝牙设备
     * */
    public void addDevice(BleDevice bleDevice) {
        // Appends with no duplicate check and no refresh; the row appears at the next notify, e.g.
        // from sortDevices.
        this.devices.add(bleDevice);
    }

    public void clearDevices() {
        this.devices.clear();
        // Null check needed because the selection list exists only after setCheckMode.
        List selected = this.selectedAddresses;
        if (selected != null) {
            selected.clear();
        }

        this.notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first device with an equal address, or null when none matches.
     */
    public BleDevice findByAddress(String address) {
        for (Object item : this.devices) {
            BleDevice device = (BleDevice) item;
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    public List getSelectedAddresses() {
        // Returns the field itself, so it is null before setCheckMode and stops tracking changes
        // once setCheckMode swaps in a new list.
        return this.selectedAddresses;
    }

    @Override
    public BleDevice getItem(int i) {
        return (BleDevice)devices.get(i);
    }

    /**
     * Adds the same elapsed value to every device through addElapsedTime; the rows are not redrawn
     * here.
     */
    public void refreshTimestamps(long elapsed) {
        for (Object item : this.devices) {
            BleDevice device = (BleDevice) item;
            device.addElapsedTime(elapsed);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * 获取视图
     * */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ble_device_list_item, null);
            holder = new DeviceViewHolder();
            // 信号图标
            holder.iconView = convertView.findViewById(R.id.ble_signal_iconIV);
            // 信号强度数值
            holder.rssiView = convertView.findViewById(R.id.ble_rssiTV);
            // 广播显示名称
            holder.summaryView = convertView.findViewById(R.id.ble_summaryTV);
            // mac地址
            holder.addressView = convertView.findViewById(R.id.ble_addressTV);
            // 设备类型
            holder.typeView = convertView.findViewById(R.id.ble_device_type);
            // 服务数量
            holder.serviceCountView = convertView.findViewById(R.id.ble_service_count);
            // 复选框
            holder.checkBox = convertView.findViewById(R.id.ble_cbox);
            // 默认设置为隐藏
            holder.typeView.setVisibility(View.GONE);
            // 设置标签
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder)convertView.getTag();
        }

        BleDevice device = (BleDevice)devices.get(position);
        // The device must carry a scan record; a null service UUID list counts as zero, shown as
        // "0 service".
        List uuids = device.getScanRecord().getServiceUuids();
        int serviceSize = uuids == null ? 0 : uuids.size();
        // 设置信号图标
        RssiIconUtils.setRssiIcon(holder.iconView, device.getRssi());
        // 信号强度数值，-127 表示无效
        String rssiString = "--";
        if (device.getRssi() != -127) {
            rssiString = String.valueOf(device.getRssi());
        }
        holder.rssiView.setText(rssiString);
        // 设置设备广播名称可以用其他的名称set
        holder.summaryView.setText(device.getDisplayName(context));
        // mac 地址
        holder.addressView.setText(device.getAddress());
        // 获取设备类型
        holder.typeView.setText(typeName(device.getDeviceType()));
        // 服务数量
        holder.serviceCountView.setText(serviceSize + " service");
        // 选择模式-复选框设置
        if (checkMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedAddresses.contains(device.getAddress()));
            // The listener is set on every bind with this row's position, so a recycled checkbox
            // toggles the device it now shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position);
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
            // Clearing the listener keeps a hidden, recycled checkbox from changing the selection.
            holder.checkBox.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Always installs a new empty selection list, whether turning check mode on or off, so earlier
     * checks are dropped.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        this.selectedAddresses = new ArrayList();
        this.notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void sortDevices() {
        // Order comes from BleDevice's natural ordering, which Collections.sort requires the
        // elements to have.
        Collections.sort(devices);
        notifyDataSetChanged();
    }

    /**
     * Adds the address if absent or removes it if present, redraws, then reports the count. With
     * two selected, checking a third reports 3; unchecking one instead reports 1. Requires
     * setCheckMode to have run.
     */
    public void toggleSelection(int position) {
        String address = getItem(position).getAddress();
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedAddresses.size());
        }
    }


    /**
     * 用于缓存元素的引用以避免不必要的类型转换和子视图查找的视图持有者。
     * 每个设备有一个小组件
     */
    private static class DeviceViewHolder {
        ImageView iconView;
        TextView rssiView;
        TextView summaryView;
        TextView addressView;
        TextView typeView;
        TextView serviceCountView;

        CheckBox checkBox;
    }

    public interface SelectionListener {
        void onSelectionChanged(int selectedCount);
    }

}
