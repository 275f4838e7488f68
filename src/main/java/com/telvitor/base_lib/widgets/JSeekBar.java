/*
 * Draws a horizontal seek bar made of a rounded grey track, a blue progress segment and a thumb
 * bitmap, using grey shades when disabled. A touch maps the finger's x position straight to a
 * progress value in 0..max, redraws the bar, and reports start, change and stop to an optional
 * OnSeekListener. setProgress and setMax change the value from code without calling the listener.
 * onDraw and onTouchEvent use the same inset of half the thumb width on each side, so the value a
 * touch sets is drawn under the finger.
 */
package com.telvitor.base_lib.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import res.Drawables;
import app.util.DisplayUtils;

public class JSeekBar extends View {
    private final String tag = "JSeekBar";
    private final int progressColor = 0xFF174FAA;
    private final int trackColor = 0xFF262B2B;
    private final int disabledProgressColor = 0xFFaaaaaa;
    private final int disabledTrackColor = 0xFFcccccc;
    private int progress;
    private int max = 100;
    private Paint paint;
    private Bitmap thumb;
    private boolean tracking;
    private OnSeekListener listener;
    /**
     * Bar thickness of 4dp. barRadius is half of it, which makes the rounded ends full
     * semicircles.
     */
    private final int barHeight;
    private final int barRadius;

    public JSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = DisplayUtils.dipToPx(context, 4);
        barRadius = barHeight / 2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumb = BitmapFactory.decodeResource(
                context.getResources(), Drawables.seekbar_thumb);
    }

    private void stopTracking() {
        tracking = false;
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        int thx = thumb.getWidth(), thy = thumb.getHeight();
        RectF trackRect, progressRect;
        // Both bars are inset by half the thumb width so the thumb's centre can reach either end.
        // Example: width 300, thumb 20 and progress 50 of 100 give a track from 10 to 290 and a
        // progress edge at 0.5 * 280 + 10 = 150.
        trackRect = new RectF(thx / 2f, (h - barHeight) / 2f, w - thx / 2f, (h + barHeight) / 2f);
        progressRect = new RectF(thx / 2f, (h - barHeight) / 2f,
                progress / (float) max * (w - thx) + thx / 2f, (h + barHeight) / 2f);
        if (isEnabled()) {
            paint.setColor(trackColor);//灰色长条
            canvas.drawRoundRect(trackRect, barRadius, barRadius, paint);
            paint.setColor(progressColor);
            canvas.drawRoundRect(progressRect, barRadius, barRadius, paint);
        } else {
            paint.setColor(disabledTrackColor);//灰色长条
            canvas.drawRoundRect(trackRect, barRadius, barRadius, paint);
            paint.setColor(disabledProgressColor);
            canvas.drawRoundRect(progressRect, barRadius, barRadius, paint);
        }
        // Left edge of the thumb. With the numbers above it is 140, which puts the thumb's centre
        // on the progress edge at 150.
        float tx = progress / (float) max * (w - thx);
        canvas.drawBitmap(thumb, tx, (h - thy) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar still consumes touches, so nothing underneath reacts, but its progress
        // stays unchanged.
        if (!isEnabled()) {
            return true;
        }
        // Stops the nearest ListView ancestor from taking over the gesture, so a drag that drifts
        // vertically keeps moving the thumb instead of scrolling the list.
        ViewParent viewParent = getParent();
        while (viewParent != null) {
            if (viewParent instanceof ListView) {
                viewParent.requestDisallowInterceptTouchEvent(true);
                break;
            } else
                viewParent = viewParent.getParent();
        }
        // Inverse of the drawing math: x = 150 with width 300 and thumb 20 gives 140 / 280 = 0.5,
        // so progress 50 of 100. Positions past either inset are clamped to 0 or max.
        float deltaXInView = event.getX() - thumb.getWidth() / 2f;
        float deltaXInProgress = getWidth() - thumb.getWidth(); //处理各自的坐标问题
        float percent = deltaXInView / deltaXInProgress; //获取滑动进度
        progress = (int) (max * percent);
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        // Progress is updated on every action, but onProgressChanged fires only on MOVE. DOWN
        // reports start, UP always reports stop, and CANCEL reports stop only while tracking.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.e(tag, "### ACTION_CANCEL");
                if (tracking) {
                    stopTracking();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                tracking = true;
                if (listener != null) {
                    listener.onProgressChanged(this, progress, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                stopTracking();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Non-positive values are ignored. This keeps max at least 1, so the divisions in onDraw and
     * onTouchEvent never divide by zero.
     */
    public void setMax(int max) {
        if (max > 0)
            this.max = max;
    }

    public void setOnSeekListener(OnSeekListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range values are dropped rather than clamped, and the listener is not told about the
     * change.
     */
    public void setProgress(int progress) {
        if (progress < 0 || progress > max) {
            return;
        }
        this.progress = progress;
        invalidate();
    }

    public interface OnSeekListener {
        void onStartTrackingTouch(JSeekBar seekBar);

        void onProgressChanged(JSeekBar seekBar, int progress, boolean byUser);

        void onStopTrackingTouch(JSeekBar seekBar);
    }
}
