/*
 * Supplies string choices from resources, with mode choosing the array. Mode 0 uses the primary
 * array, mode 2 the first two entries of the secondary array, and any other value the whole
 * secondary array. getView builds each row as a 40dp-high, end-aligned TextView and reuses a
 * passed-in view by casting it.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.res.ArrayRes;
import app.util.DisplayUtils;

import java.util.Arrays;

public class ChoiceListAdapter extends BaseAdapter {
    private Context context;
    private final String[] items;
    public ChoiceListAdapter(Context context, int mode) {
        this.context = context;
        if(mode == 0) {
            this.items = context.getResources()
                .getStringArray(ArrayRes.choiceItemsPrimary);
        } else {
            String[] allItems = context.getResources()
                .getStringArray(ArrayRes.choiceItemsSecondary);
            if(mode == 2) {
                // Mode 2 only offers the first two entries
                this.items = Arrays.copyOfRange(allItems, 0, 2);
            } else {
                this.items = allItems;
            }
        }
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // A row is built only when none is recycled. A recycled convertView is assumed to be a
        // TextView made here.
        if(convertView == null) {
            view = new TextView(context);
            int height = DisplayUtils.dipToPx(context, 40.0F);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            // Padding is in raw pixels, unlike the height, which is converted from dp.
            view.setPadding(24, 0, 24, 0);
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            view = (TextView) convertView;
        }
        view.setText(getItem(position));
        return view;
    }
}
