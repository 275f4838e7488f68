/*
 * Keeps an in-memory list of scanned BLE devices and binds each one to a list row showing its
 * name, address, signal strength and a selectable status icon. Callers add devices and age them
 * with updateTimestamp, then call sortDevices or notifyDataSetChanged to redraw. Only
 * clearDevices, sortDevices and the status-icon click notify the view on their own. Rows are
 * recycled through a view holder stored as the view's tag.
 */
package adc.control;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.model.BleDevice;
import app.ble.util.RssiIconUtils;
import com.telvitor.ble_datatrans.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DeviceListAdapter extends BaseAdapter {
    private ArrayList devices;
    private LayoutInflater inflater;
    private Activity mActivity;

    public DeviceListAdapter(Activity activity) {
        mActivity = activity;
        devices = new ArrayList();
        inflater = mActivity.getLayoutInflater();
    }

    /**
     * Does not notify the list view, so a new device appears only after the next sort, clear or
     * explicit notifyDataSetChanged.
     */
    public void addDevice(BleDevice device) {
        devices.add(device);
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Scans linearly and returns the first device whose address equals the argument, or null when
     * none matches or the list is empty.
     */
    public BleDevice findByAddress(String address) {
        BleDevice found = null;
        Iterator iterator = devices.iterator();
        while (iterator.hasNext()) {
            BleDevice result = (BleDevice) iterator.next();
            if (result.getAddress().equals(address)) {
                found = result;
                break;
            }
        }
        return found;
    }

    public BleDevice getItem(int i) {
        return (BleDevice) devices.get(i);
    }

    /**
     * Adds the same elapsed amount to every device without redrawing; the change shows on the next
     * notify.
     */
    public void updateTimestamp(long timeElapsed) {
        BleDevice d;
        Iterator iterator = devices.iterator();

        while (iterator.hasNext()) {
            d = (BleDevice) iterator.next();
            d.addElapsed(timeElapsed);
        }
    }

    /**
     * Uses BleDevice's natural ordering, so BleDevice must be Comparable or Collections.sort
     * throws ClassCastException.
     */
    public void sortDevices() {
        Collections.sort(devices);
        notifyDataSetChanged();
    }

    public int getCount() {
        return devices.size();
    }

    /**
     * The id is the position, so a row's id changes when sortDevices reorders the list.
     */
    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        DeviceViewHolder viewHolder;
        // Child views are looked up only on a fresh inflation; recycled rows reuse the holder kept
        // in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_device, null);
            viewHolder = new DeviceViewHolder();
            viewHolder.statusIcon = (ImageView) view.findViewById(R.id.ic_device_status);
            viewHolder.addressText = (TextView) view.findViewById(R.id.device_address);
            viewHolder.nameText = (TextView) view.findViewById(R.id.device_name);
            viewHolder.rssiText = (TextView) view.findViewById(R.id.device_rssi);
            viewHolder.stateText = (TextView) view.findViewById(R.id.device_state);
            viewHolder.signalIcon = (ImageView) view.findViewById(R.id.ic_rssi);
            view.setTag(viewHolder);
        } else {
            viewHolder = (DeviceViewHolder) view.getTag();
        }
        final BleDevice device = (BleDevice) devices.get(i);

        ImageView imageView = viewHolder.statusIcon;
        int resId = device.isSelected() ? R.drawable.btn_selected : R.drawable.btn_unselected;
        imageView.setImageResource(resId);
        // The listener is replaced on every bind, so a recycled row toggles the device it now
        // shows rather than the one it first displayed; notifying redraws the icon and the state
        // line.
        viewHolder.statusIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                device.toggleSelected();
                notifyDataSetChanged();
            }
        });
        // The payload line is shown only while the device is selected.
        viewHolder.stateText.setVisibility(device.isSelected() ? View.VISIBLE : View.GONE);

        String name = device.getName();
        if (name != null && name.length() > 0)
            viewHolder.nameText.setText(name);
        else
            viewHolder.nameText.setText(R.string.unknown_device);

        viewHolder.addressText.setText(device.getAddress());

        // -127 marks a missing RSSI reading
        String signal = device.getRssi() != -127 ? String.valueOf(device.getRssi()) : "--";
        viewHolder.rssiText.setText(signal);
        // The icon gets the raw reading, -127 included; only the text swaps in dashes.
        RssiIconUtils.setRssiIcon(viewHolder.signalIcon, device.getRssi());
        viewHolder.stateText.setText(device.getPayload());
        return view;
    }

    private static class DeviceViewHolder {
        TextView addressText;
        TextView nameText;
        ImageView signalIcon;
        ImageView statusIcon;
        TextView rssiText;
        TextView stateText;
    }
}
