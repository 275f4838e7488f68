/*
 * Backs a ListView of scanned beacon frames shown by BeaconScanActivity. addOrUpdate either
 * replaces an equal frame in place or appends the frame. addOrUpdate, clear and sortItems each
 * call notifyDataSetChanged so the list redraws. getView maps each frame's rssi and batteryLevel
 * to icons and text, and makes a tap on the distance view connect to the frame's address through
 * BeaconLeManager and show a progress message. resetValues sets the frames back to the unknown
 * markers -127 and -1 without notifying the list.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.ttc_beacon.ui.BeaconScanActivity;

import app.beacon.frame.BeaconFrame;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import ble.beacon.BeaconLeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconListAdapter extends BaseAdapter {
    private BeaconScanActivity activity;
    /**
     * Raw list of BeaconFrame. Collections.sort in sortItems needs these elements to be
     * Comparable.
     */
    private List items;

    public BeaconListAdapter(BeaconScanActivity activity) {
        this.activity = activity;
        this.items = new ArrayList();
    }

    /**
     * Returns -1 outside 0 to 100, which getView treats as no battery data. Otherwise the level
     * falls into steps of ten, so 72 gives battery70 and 5 gives battery0.
     */
    private int percentIconRes(int percent) {
        if (percent < 0 || percent > 100) return -1;
        if (percent > 95) return DrawableRes.battery100;
        if (percent > 85) return DrawableRes.battery90;
        if (percent > 75) return DrawableRes.battery80;
        if (percent > 65) return DrawableRes.battery70;
        if (percent > 55) return DrawableRes.battery60;
        if (percent > 45) return DrawableRes.battery50;
        if (percent > 35) return DrawableRes.battery40;
        if (percent > 25) return DrawableRes.battery30;
        if (percent > 15) return DrawableRes.battery20;
        if (percent > 5) return DrawableRes.battery10;
        return DrawableRes.battery0;
    }

    /**
     * Thresholds are exclusive, so -70 gives signalLevel4, -85 gives signalLevel3, and the unknown
     * marker -127 gives signalLevel0.
     */
    private int rssiIconRes(int rssi) {
        if (rssi > -70) return DrawableRes.signalLevel5;
        if (rssi > -80) return DrawableRes.signalLevel4;
        if (rssi > -90) return DrawableRes.signalLevel3;
        if (rssi > -100) return DrawableRes.signalLevel2;
        if (rssi > -120) return DrawableRes.signalLevel1;
        return DrawableRes.signalLevel0;
    }

    public void addOrUpdate(BeaconFrame frame) {
        if (frame == null) return;
        // Both contains and the loop compare with equals, so a frame equal to a listed one
        // replaces it at the same position instead of being added twice.
        if (items.contains(frame)) {
            for (int i = 0; i < items.size(); ++i) {
                if (frame.equals(items.get(i))) {
                    items.set(i, frame);
                    break;
                }
            }
        } else {
            items.add(frame);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public BeaconFrame getItem(int position) {
        return (BeaconFrame) items.get(position);
    }

    public void resetValues() {
        // Nothing is notified here, so the reset values appear only after the list is next
        // redrawn.
        for (BeaconFrame b : (List<BeaconFrame>) items) {
            b.rssi = -127;
            b.batteryLevel = -1;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BeaconViewHolder holder;
        // A row is inflated only when no recycled view is passed in. The holder is cached in the
        // view tag so later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity)
                .inflate(LayoutRes.beaconListItem, null);
            holder = new BeaconViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BeaconViewHolder) convertView.getTag();
        }
        BeaconFrame frame = getItem(position);
        holder.signalImage.setImageResource(rssiIconRes(frame.rssi));
        {
            // -127 marks an unknown RSSI
            int rssi = frame.rssi;
            if (rssi != -127) {
                holder.rssiView.setText(String.valueOf(rssi));
            } else {
                holder.rssiView.setText("");
            }
        }
        holder.nameView.setText(frame.describe(activity));
        // -1 hides the battery icon and clears its text, so a level outside 0 to 100 shows
        // nothing.
        int value = percentIconRes(frame.batteryLevel);
        if (value == -1) {
            holder.percentImage.setVisibility(View.GONE);
            holder.percentView.setText("");
        } else {
            holder.percentImage.setVisibility(View.VISIBLE);
            holder.percentImage.setImageResource(value);
            holder.percentView.setText(String.valueOf(frame.batteryLevel) + "%");
        }
        // A new listener is set on every bind, so a recycled row connects to the address of the
        // frame it currently shows.
        holder.distanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeaconLeManager.getInstance(activity).connect(frame.address, false);
                activity.showProgress(activity.getString(StringRes.connecting));
            }
        });
        return convertView;
    }

    public void sortItems() {
        Collections.sort(items);
        notifyDataSetChanged();
    }

    /**
     * Caches the six row views found once per inflated row.
     */
    private static class BeaconViewHolder {
        TextView nameView;
        TextView rssiView;
        TextView distanceView;
        TextView percentView;
        ImageView signalImage;
        ImageView percentImage;
        BeaconViewHolder(View view) {
            nameView = (TextView) view.findViewById(IdRes.beaconName);
            rssiView = (TextView) view.findViewById(IdRes.beaconRssi);
            distanceView = (TextView) view.findViewById(IdRes.beaconDistance);
            percentView = (TextView) view.findViewById(IdRes.beaconPercent);
            signalImage = (ImageView) view.findViewById(IdRes.beaconSignalIcon);
            percentImage = (ImageView) view.findViewById(IdRes.beaconPercentIcon);
        }
    }
}
