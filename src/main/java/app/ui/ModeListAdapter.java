/*
 * Provides a list adapter over one of three string resource arrays chosen by mode: 0 selects the
 * primary array, 1 the secondary array, and any other value the default array. Rows are TextViews
 * 36dp high, end-aligned and vertically centred. A recycled view only has its text reset.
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

public class ModeListAdapter extends BaseAdapter {
    private final String[] items;

    private Context context;

    public ModeListAdapter(Context context, int mode) {
        this.context = context;
        // Each branch assigns the final items field once, so any int mode yields an array.
        switch (mode) {
            case 0:
                this.items = context.getResources()
                    .getStringArray(ArrayRes.modeItemsPrimary);
                break;
            case 1:
                this.items = context.getResources()
                    .getStringArray(ArrayRes.modeItemsSecondary);
                break;
            default:
                this.items = context.getResources()
                    .getStringArray(ArrayRes.modeItemsDefault);
                break;
        }
    }

    @Override
    public String getItem(int position) {
        // A position outside the array throws ArrayIndexOutOfBoundsException.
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
        // Layout is set only on new rows, and a recycled convertView is assumed to be one of these
        // TextViews.
        if (convertView == null) {
            view = new TextView(context);

            int height = DisplayUtils.dipToPx(context, 36.0F);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            // Padding is in raw pixels, while the height is converted from dp.
            view.setPadding(24, 0, 24, 0);
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            view = (TextView) convertView;
        }

        view.setText(getItem(position));

        return view;
    }
}
