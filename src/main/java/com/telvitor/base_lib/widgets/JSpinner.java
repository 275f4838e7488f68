/*
 * Spinner that replaces the platform dropdown with its own PopupWindow, which holds a ListView
 * over the same adapter. A touch-down on an enabled spinner builds a fresh popup, measures its
 * full height, and opens it over the spinner when it fits below; otherwise it opens above. Picking
 * a row dismisses the popup, sets the spinner's selection and notifies this class's own
 * OnItemSelectedListener.
 */
package com.telvitor.base_lib.widgets;

import app.util.DisplayUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatSpinner;

public class JSpinner extends AppCompatSpinner {
    private OnItemSelectedListener onItemSelectedListener;

    public JSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens downward when the distance from the spinner's top to the screen bottom is at least the
     * list height; the negative y offset then lifts the popup from below the spinner up onto it.
     * Otherwise the offset places the popup's bottom near the spinner's bottom edge.
     */
    private void showPopup() {
        DropdownPopup popup = new DropdownPopup(getContext());
        int screenHeight = DisplayUtils.getScreenHeight(getContext());
        int popupHeight = popup.getContentHeight();
        int[] loc = new int[2];
        getLocationInWindow(loc);
        if (screenHeight - loc[1] >= popupHeight) {
            popup.showAsDropDown(this,
                    getPaddingStart(),
                    getPaddingTop() - getHeight());
        } else
            popup.showAsDropDown(this,
                    getPaddingStart(),
                    -getPaddingBottom() - popupHeight);
    }

    /**
     * Every event is consumed and the superclass handler is never called, so only this popup ever
     * opens.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
            showPopup();
        }
        return true;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    private class DropdownPopup extends PopupWindow {
        private final int dividerHeight;
        private ListView listView;
        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                dismiss();
                JSpinner.this.setSelection(position);
                if (getItemSelectedListener() != null) {
                    getItemSelectedListener().onItemSelected(JSpinner.this, position);
                }
            }
        };

        DropdownPopup(Context context) {
            super(context);
            dividerHeight = DisplayUtils.dipToPx(context, 0.5f);
            listView = new ListView(context);
            // The adapter set on the spinner must be a BaseAdapter, or this cast throws.
            listView.setAdapter((BaseAdapter) JSpinner.this.getAdapter());
            listView.setDivider(new ColorDrawable());
            listView.setDividerHeight(dividerHeight);
            listView.setOnItemClickListener(itemClickListener);
            setContentView(listView);
            setFocusable(true);
            // The width is the spinner's width at touch time less 20dp, so it follows the
            // spinner's measured size.
            setWidth(JSpinner.this.getWidth() - DisplayUtils.dipToPx(context, 20));
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }

        /**
         * Measures only the first row, unconstrained, and assumes every row has the same height.
         * Example: 5 rows of 40 px with 1 px dividers give 5 * 40 + 4 * 1 = 204. An empty adapter
         * gives 0.
         */
        int getContentHeight() {
            int count = listView.getAdapter().getCount();
            if (count > 0) {
                View view = listView.getAdapter().getView(0, null, listView);
                view.measure(0, 0);
                return count * view.getMeasuredHeight()
                        + (count - 1) * dividerHeight;
            }
            return 0;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(JSpinner parent, int position);
    }

    private OnItemSelectedListener getItemSelectedListener() {
        return onItemSelectedListener;
    }
}
