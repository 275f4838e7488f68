/*
 * Shows discovered GATT services as groups of an expandable list and each service's
 * characteristics as its children. The constructor reads the services once and stores each one's
 * characteristic list in characteristics at the same index, so a group position addresses both
 * lists. A child row's title is the characteristic's User Description text when that descriptor
 * has a value, otherwise a name looked up by UUID. Group and child rows both show the UUID and the
 * instance id as a handle. A null gatt leaves both lists empty, so no groups are shown.
 */
package app.ble.ui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import gatt.GattParser;

import java.util.ArrayList;
import java.util.List;

import app.gatt.GattUuids;
import com.telvitor.ble_datatrans.R;

/**
 * @DESC     : GATT 可扩展适配器
 * 可扩展列表适配器类用于显示已发现的服务和特性
 **/
public class GattExpandableAdapter extends BaseExpandableListAdapter {

    /** 服务列表项 */
    private List services = new ArrayList();
    /** 特征列表项 */
    private final List characteristics = new ArrayList();

    private final Context context;

    public GattExpandableAdapter(Context context, BluetoothGatt gatt) {
        this.context = context;
        if (gatt != null) {
            services = gatt.getServices();
            // 遍历每个服务，获取所有的特征
            for (Object service : services) {
                BluetoothGattService gattService = (BluetoothGattService) service;
                List gattCharacteristics = gattService.getCharacteristics();
                // Added in service order, so characteristics.get(n) always belongs to
                // services.get(n).
                characteristics.add(gattCharacteristics);
            }
        }
    }


    @Override
    public BluetoothGattCharacteristic getChild(int groupPosition, int childPosition) {
        // groupPosition and childPosition must be within range, or List.get throws
        // IndexOutOfBoundsException.
        List characteristicList = (List) characteristics.get(groupPosition);
        return (BluetoothGattCharacteristic) characteristicList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position, so every group reuses ids 0..n; the list view combines child
        // ids with the group id through the base class.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ble_characteristic_list_item, null);
            holder = new ChildViewHolder();
            // 特征描述
            holder.titleView = convertView.findViewById(R.id.ble_uuidTV);
            // 特征UUID
            holder.uuidView = convertView.findViewById(R.id.ble_descUUID);
            // 特征属性
            holder.propertiesView = convertView.findViewById(R.id.ble_propertyName);
            // 句柄
            holder.handleView = convertView.findViewById(R.id.ble_propertyHandle);
            // 设置标签
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder)convertView.getTag();
        }

        List characteristicList = (List)characteristics.get(groupPosition);
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)characteristicList.get(childPosition);
        // 设置显示信息
        String uuid = characteristic.getUuid().toString();
        holder.uuidView.setText(uuid);
        String characterName;
        // 特征描述
        BluetoothGattDescriptor characterDesc = characteristic.getDescriptor(GattUuids.CHARACTERISTIC_USER_DESCRIPTION);
        // 看原始数据是否为NULL
        if (characterDesc == null || characterDesc.getValue() == null) {
            String defName = context.getString(R.string.unknown_characteristic);
            // 设置特征描述
            holder.titleView.setText(GattUuids.lookup(uuid, defName));
        } else {
            // 用描述名设置
            characterName = new String(characterDesc.getValue());
            holder.titleView.setText(characterName);
        }

        // 特征的属性描述
        holder.propertiesView.setText(GattParser.describeProperties(characteristic.getProperties()));
        // 特征的句柄值
        holder.handleView.setText(String.format("handle: 0x%02X", characteristic.getInstanceId()));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List characteristicList = (List)characteristics.get(groupPosition);
        // Counts the characteristic list captured for this group in the constructor.
        return characteristicList.size();
    }

    @Override
    public BluetoothGattService getGroup(int groupPosition) {
        // Service lookup uses the list read in the constructor, whose order matches the
        // characteristics list.
        return (BluetoothGattService)services.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return services.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ble_service_list_item, null);
            holder = new GroupViewHolder();
            // 服务名称
            holder.titleView = convertView.findViewById(R.id.ble_uuidTV);
            // 服务UUID
            holder.uuidView = convertView.findViewById(R.id.ble_descUUID);
            // 服务句柄
            holder.handleView = convertView.findViewById(R.id.ble_propertyHandle);
            // 设置显示标签
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder)convertView.getTag();
        }

        BluetoothGattService gattService = (BluetoothGattService)services.get(groupPosition);
        // 获取服务UUID
        String serverUUID = gattService.getUuid().toString();
        // 未知服务-默认名称设置
        String defName = context.getString(R.string.unknown_service);
        // 查找已知的服务名，未找到就返回默认的服务名称
        String serverName = GattUuids.lookup(serverUUID, defName);
        // 设置服务名称
        holder.titleView.setText(serverName);
        // 设置服务UUID
        holder.uuidView.setText(serverUUID);
        // 设置服务句柄
        holder.handleView.setText(String.format("handle: 0x%02X", gattService.getInstanceId()));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every characteristic row can be selected, so child clicks reach the list's click
        // listener.
        return true;
    }

    /**
     * @DESC     : 用于缓存列表元素的引用以避免不必要的类型转换和子视图查找的视图持有者
     **/
    private static class ChildViewHolder {
        TextView handleView;
        TextView propertiesView;
        TextView titleView;
        TextView uuidView;
    }

    private static class GroupViewHolder {
        TextView handleView;
        TextView titleView;
        TextView uuidView;
    }
}
