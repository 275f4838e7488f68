/*
 * Draws a round progress indicator as a square that fits the view's smaller side. setProgress
 * clamps the value and requests a redraw. onDraw reuses one Paint to draw, in order, a full grey
 * ring, a blue arc from the top for the progress, and the percentage centred inside.
 */
package com.telvitor.ttc_beacon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view of the beacon firmware screen: a grey ring, a blue arc for the progress
 * (0..100) and the percentage in the middle.
 */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0. invalidate makes onDraw run again
        // with the new value.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke scales with the view, and the oval is inset by a full stroke width so the
        // stroke, centred on the oval's edge, stays inside. For size 120 the stroke is 10 and the
        // oval spans 10..110.
        float stroke = size / 12;
        oval.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        // -90 degrees is the top of the ring, and the sweep runs clockwise at 3.6 degrees per
        // percent, so 25 gives a 90-degree quarter arc.
        canvas.drawArc(oval, -90, progress * 360f / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the text's middle sits at the centre of the ring.
        canvas.drawText(progress + "%", size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
