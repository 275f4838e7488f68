/*
 * Lists the descriptors of one GATT characteristic. Each row shows the descriptor's known name or
 * a fallback, its UUID, an instance handle and a permission summary from GattParser. The handle is
 * read by reflection from the descriptor's private mInstance field. Rows come straight from the
 * characteristic's descriptor list, in its order.
 */
package app.ble.ui;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gatt.GattParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.gatt.GattUuids;
import com.telvitor.ble_datatrans.R;

/**
 * @File : DescriptorAdapter.java
 * @DESC : 特征属性的描述适配器
 **/
public class DescriptorAdapter extends BaseAdapter {

    private final Activity activity;
    private List descriptors;

    /**
     * 构造函数
     * */
    public DescriptorAdapter(Activity activity, BluetoothGattCharacteristic characteristic) {
        this.activity = activity;
        // A null descriptor list is replaced by an empty one, so getCount returns 0 and no row is
        // built.
        this.descriptors = characteristic.getDescriptors();
        if (this.descriptors == null) {
            this.descriptors = new ArrayList();
        }
    }

    /**
     * 获取特征描述实例句柄
     * */
    private int getInstanceHandle(BluetoothGattDescriptor descriptor) {
        try {
            Field field = descriptor.getClass().getDeclaredField("mInstance");
            // Needed because the field is private; without it getInt throws IllegalAccessException
            // and the method returns -1.
            field.setAccessible(true);
            return field.getInt(descriptor);
        } catch (NoSuchFieldException e) {
            return -1;
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    @Override
    public BluetoothGattDescriptor getItem(int i) {
        return (BluetoothGattDescriptor) descriptors.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return descriptors.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DescriptorViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.ble_descriptor_list_item, null);
            holder = new DescriptorViewHolder();
            holder.uuidTitleView = view.findViewById(R.id.ble_uuidTV);
            holder.uuidView = view.findViewById(R.id.ble_descUUID);
            holder.valueView = view.findViewById(R.id.ble_descValue);
            holder.handleView = view.findViewById(R.id.ble_propertyHandle);
            view.setTag(holder);
        } else {
            holder = (DescriptorViewHolder) view.getTag();
        }

        BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) descriptors.get(i);
        String uuid = descriptor.getUuid().toString();
        // Falls back to "Unknown Descriptor" when the UUID is not in the lookup table.
        holder.uuidTitleView.setText(GattUuids.lookup(uuid, "Unknown Descriptor"));
        holder.uuidView.setText(uuid);
        int instanceHandle = getInstanceHandle(descriptor);
        // %02X pads to at least two hex digits: handle 5 shows 0x05, and 300 shows 0x12C. A -1
        // from getInstanceHandle prints as 0xFFFFFFFF.
        holder.handleView.setText(String.format("handle: 0x%02X", instanceHandle));

        String permissions = GattParser.describeDescriptorPermissions(descriptor);
        // An empty summary hides the view, so a recycled row does not keep an earlier descriptor's
        // text.
        if (permissions.length() > 0) {
            holder.valueView.setText(permissions);
            holder.valueView.setVisibility(View.VISIBLE);
        } else {
            holder.valueView.setVisibility(View.GONE);
        }
        return view;
    }

    private static class DescriptorViewHolder {
        TextView uuidTitleView;
        TextView uuidView;
        TextView valueView;
        TextView handleView;
    }
}
