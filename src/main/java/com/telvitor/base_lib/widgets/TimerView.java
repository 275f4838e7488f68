/*
 * Text view that counts up elapsed time and shows it through TimeUtils.formatDuration. start
 * schedules a java.util.Timer whose background ticks post updates to the UI thread, where each
 * tick shows the current count and then adds one period. stop cancels the timer, and detaching
 * from the window also stops it.
 */
package com.telvitor.base_lib.widgets;

import app.util.TimeUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends AppCompatTextView {
    private String tag = "TimerView";
    private long period = 1000;
    private Timer timer;
    private long elapsedMillis;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e(tag, "onDetachedFromWindow()");
        stop();
    }

    /**
     * 设置计时器间隔频率
     *
     * @param period 频率（毫秒）
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    /**
     * 计时器归零
     */
    public void reset() {
        elapsedMillis = 0;
        setText("00:00");
    }

    /**
     * Does nothing while a timer is running. The first tick fires at once and shows zero. A period
     * set later changes only the step added per tick, not how often ticks fire.
     */
    public void start() {
        if (timer == null) {
            elapsedMillis = 0;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                private void updateText() {
                    setText(TimeUtils.formatDuration(elapsedMillis));
                    elapsedMillis += TimerView.this.period;
                }

                @Override
                public void run() {
                    post(this::updateText);
                }
            }, 0, period);
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
