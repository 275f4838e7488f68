/*
 * Shows the editable GATT server layout as groups of services with their entries as children. The
 * list is loaded from BleUtils on construction. Each edit changes the in-memory list and then
 * calls reload, which writes the list as JSON, reads it back and refreshes the view. clear instead
 * takes the default layout from BleUtils.
 */
package gatt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import ble.model.GattEntry;
import ble.model.GattService;
import com.telvitor.slaver.BleUtils;

/**
 * The GATT server layout stored by BleUtils: services are groups and their entries children. Each
 * change is saved at once, so the server built after a restart has it.
 */
public class GattServerAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private List<GattService> services;

    public GattServerAdapter(Context context) {
        this.context = context;
        // Loaded once here; afterwards only reload and clear replace the list.
        services = BleUtils.loadServices(context);
    }

    /** child -1 deletes the whole service. */
    public void deleteEntry(int group, int child) {
        // Group and child indexes are list positions, so they must come from the current list;
        // after reload they refer to the newly read objects.
        if (child == -1) {
            services.remove(group);
        } else {
            getGroup(group).getChildren().remove(child);
        }
        reload();
    }

    /** Back to the default layout. */
    public void clear() {
        services = BleUtils.resetServices(context);
        notifyDataSetChanged();
    }

    /** Saves the services as they stand in memory and reads them back. */
    public void reload() {
        // The round trip replaces every object in the list. A GattService or GattEntry held by a
        // caller before the call is no longer the one shown.
        BleUtils.saveJson(context, BleUtils.toJson(services));
        services = BleUtils.loadServices(context);
        notifyDataSetChanged();
    }

    /** Adds a new service, or saves one edited in place. */
    public void updateService(GattService service) {
        // contains relies on GattService's equals. An instance already in the list is not added a
        // second time, and its edits are saved by reload.
        if (!services.contains(service)) {
            services.add(service);
        }
        reload();
    }

    @Override
    public int getGroupCount() {
        return services.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getChildren().size();
    }

    @Override
    public GattService getGroup(int groupPosition) {
        return services.get(groupPosition);
    }

    @Override
    public GattEntry getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list view does not carry
        // item identity across the reload.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GattService service = getGroup(groupPosition);
        return twoLines(convertView, parent, service.getName(), service.describeType());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GattEntry entry = getChild(groupPosition, childPosition);
        // A null name adds no prefix; otherwise the name is followed by two spaces before the
        // numbers.
        String name = entry.getName() == null ? "" : entry.getName() + "  ";
        return twoLines(convertView, parent, entry.getUuid(),
                name + String.format("properties 0x%02X, permissions 0x%02X", entry.getLength(), entry.getOffset()));
    }

    private View twoLines(View convertView, ViewGroup parent, String first, String second) {
        // An existing row view is reused, and only its two text fields are filled again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(first);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(second);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
