/*
 * Backs a list view with a short rolling log of text lines: addMessage appends a line and drops
 * the oldest when the list is over 50, and every change calls notifyDataSetChanged so the view
 * redraws. getView builds one selectable, blue, 14 sp TextView per row and only resets the text of
 * recycled rows.
 */
package logview;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util.DisplayUtils;

public class LogAdapter extends BaseAdapter {

    private Context context;
    private List messages;

    public LogAdapter(Context context) {
        super();
        this.context = context;
        this.messages = new ArrayList();
    }

    public void addMessage(String message) {
        // The size check comes before the add, so the list peaks at 51 entries: at 51 one entry is
        // removed and one added, keeping 51.
        if(this.messages.size() > 50) {
            this.messages.remove(0);
        }
        this.messages.add(message);
        this.notifyDataSetChanged();
    }

    public void clearMessages() {
        this.messages.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public String getItem(int position) {
        return (String)this.messages.get(position);
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id shifts down by one when the oldest entry is dropped.
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        View v;
        if(convertView == null) {
            // Styling is applied only to new rows; recycled rows keep it, so all styling changes
            // belong in this branch.
            v = new TextView(this.context);
            ((TextView)v).setTextIsSelectable(true);
            ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            ((TextView)v).setTextColor(Resources.getSystem().getColor(android.R.color.holo_blue_dark));
            int px = DisplayUtils.dipToPx(this.context, 6f);
            ((TextView)v).setPadding(px, 0, px, 0);
            // The width is the screen width minus 10 dp.
            int screenWidth = DisplayUtils.getScreenWidth(this.context) - DisplayUtils.dipToPx(this.context, 10f);
            ((TextView)v).setLayoutParams(new AbsListView.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView = (TextView)v;
        }
        else {
            textView = (TextView)convertView;
            v = convertView;
        }
        // trim strips leading and trailing whitespace such as line breaks for display only; the
        // stored message keeps it.
        textView.setText(this.getItem(position).trim());
        return v;
    }
}
