/*
 * Text view that can draw a red badge dot of 3dp radius in its top-right corner, on top of the
 * text. setDotVisible toggles the dot and redraws at once.
 */
package com.telvitor.base_lib.widgets;

import app.util.DisplayUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TipTextView extends AppCompatTextView {
    private Paint dotPaint;
    private boolean showDot;

    public TipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showDot) {
            float radius = DisplayUtils.dipToPx(getContext(), 3);
            // The centre sits one radius in from the right and top edges, so the dot touches both
            // edges.
            canvas.drawCircle(getWidth() - radius, radius, radius, dotPaint);
        }
    }

    public void setDotVisible(boolean visible) {
        showDot = visible;
        invalidate();
    }
}
