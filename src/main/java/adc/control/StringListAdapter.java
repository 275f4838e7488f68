/*
 * Shows each entry of a fixed string-array resource as a plain TextView, with the first entry in
 * one color and every later entry in another.
 */
package adc.control;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class StringListAdapter extends BaseAdapter {
    private Context context;
    private String[] labels;

    public StringListAdapter(final Context context) {
        this.context = context;
        // The labels are loaded once and never change afterwards.
        labels = context.getResources().getStringArray(2130903041);
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        TextView textView;

        // The given view is reused as a TextView; a new one is made only when none is passed.
        if (convertView == null) {
            textView = new TextView(context);
            convertView = textView;
        } else {
            textView = (TextView)convertView;
        }

        String text = labels[position];
        final Resources res = context.getResources();
        int textColor = res.getColor(2131100439);

        // Position 0 keeps the first color, and every later position uses the second.
        if (position > 0) {
            textColor = res.getColor(2131099754);
        }

        textView.setTextColor(textColor);
        textView.setText(text);
        return convertView;
    }
}
