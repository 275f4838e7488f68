/*
 * Shows a list of ImageHeader records as a dimmed dialog with no title, as wide as the screen less
 * 10 dp and placed against an anchor view. Tapping a row dismisses the dialog and passes that
 * record's name to the TxSelectListener. The constructor records the anchor's screen position
 * once. onCreate combines that position with the row height and record count to set the window's
 * height and y offset, capping the height at the space left below the anchor.
 */
package ui.dialog;

import app.util.DisplayUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ble.DrawableIds;

import app.firmware2.ImageHeader;

import java.util.List;

public class TxHistoryDialog extends Dialog {

    private HistoryAdapter adapter;
    /**
     * Row height in pixels (36 dp), used both for each row's layout and for the window height sum
     * in onCreate.
     */
    private final int itemHeight;
    private final int listWidth;
    private Context context;
    private int anchorY;
    /**
     * Fixed to bottom, so the constructor and onCreate follow only their bottom branches.
     */
    private final Placement placement = Placement.bottom;

    public interface TxSelectListener {
        void onTxSelected(String tx);
    }

    private TxSelectListener listener;
    private final String logTag = "TxHistoryWindow";

    public TxHistoryDialog(Context context, List records, TxSelectListener listener, View anchor) {
        super(context);
        this.context = context;
        this.listener = listener;
        adapter = new HistoryAdapter(records);

        itemHeight = DisplayUtils.dipToPx(context, 36);
        listWidth = DisplayUtils.getScreenWidth(this.context) - DisplayUtils.dipToPx(this.context, 10);

        // location[1] is the anchor's top edge on screen; for bottom placement the anchor's height
        // is added so anchorY is its lower edge, e.g. top 344 plus height 56 gives 400.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        if (placement == Placement.top) {
            anchorY = location[1];
        } else {
            anchorY = location[1] + anchor.getHeight();
        }

        Log.e(logTag, "### " + anchor.getHeight() + ", 44dp=" + DisplayUtils.dipToPx(context, 44));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setDividerHeight(3);
        listView.setOnItemClickListener(itemClickListener);

        setContentView(listView);

        Window win = getWindow();
        win.setBackgroundDrawable(context.getResources().getDrawable(DrawableIds.iconBluetooth));

        win.setDimAmount(0.1f);

        win.setGravity(Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams layoutParams = win.getAttributes();
        layoutParams.width = listWidth;

        // Rows plus the 3 px dividers between them, matching setDividerHeight(3): with itemHeight
        // 108 and 4 records this is 4*108 + 3*3 = 441.
        final int count = adapter.getCount();
        final int contentHeight = itemHeight * count + (count - 1) * 3;
        int margin = DisplayUtils.dipToPx(context, 24);
        int screenHeight = DisplayUtils.getScreenHeight(context);

        if (placement == Placement.top) {
            if (contentHeight > anchorY - margin) {
                layoutParams.height = anchorY - margin;
                layoutParams.y = anchorY - (screenHeight + margin + anchorY - margin) / 2;
            } else {
                layoutParams.height = contentHeight;
                layoutParams.y = anchorY - (screenHeight + margin + layoutParams.height) / 2;
            }
        } else {
            // Bottom case, e.g. on a 1920 px screen with anchorY 400 and margin 72: remaining is
            // 1520; content of 441 fits, giving height 441 and y = 400 - (1992 - 441) / 2 = -375
            // after integer division, while content of 2000 is capped to 1520 with y = 400 - (1992
            // - 1520) / 2 = 164.
            int remainingPlace = screenHeight - anchorY;
            if (contentHeight > remainingPlace) {
                layoutParams.height = screenHeight - anchorY;
                layoutParams.y = anchorY - (screenHeight + margin - (screenHeight - anchorY)) / 2;
            } else {
                layoutParams.height = contentHeight;
                layoutParams.y = anchorY - (screenHeight + margin - layoutParams.height) / 2;
            }
        }

        win.setAttributes(layoutParams);
    }

    private enum Placement {
        top, bottom;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Dismisses before calling back, and reads the record only when a listener exists;
            // position maps to the record at the same index in the list.
            dismiss();
            if (listener != null) {
                String tx = adapter.getItem(position).name;
                listener.onTxSelected(tx);
            }
        }
    };

    private class HistoryAdapter extends BaseAdapter {

        /**
         * Elements must be ImageHeader, since getItem casts each one and the rows show its name.
         */
        List records; // list of ImageHeader

        HistoryAdapter(List records) {
            this.records = records;
        }

        @Override
        public ImageHeader getItem(int position) {
            return (ImageHeader) records.get(position);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView view;

            // New rows are built once with a fixed size, padding and a two-line ellipsized style;
            // recycled convertViews already carry this styling, so only the text is reset below.
            if (convertView == null) {
                view = new TextView(context);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                view.setLayoutParams(new AbsListView.LayoutParams(listWidth, itemHeight));

                int p = DisplayUtils.dipToPx(context, 9);
                view.setPadding(p, 0, p, 0);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setMaxLines(2);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setTextColor(0xFF666666);
            } else {
                view = (TextView) convertView;
            }

            view.setText(getItem(position).name);

            return view;
        }
    }

}
