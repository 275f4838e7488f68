/*
 * Shows a one-line status strip of white text with an optional spinner that slides open and shut
 * by animating its layout height between 0 and 28dp. showMessage and showMessageRes set the text
 * and spinner, then expand the strip only when it is GONE. hide and hideAfter collapse it only
 * when it is VISIBLE, optionally after a delay. Visibility turns VISIBLE at the start of an expand
 * and GONE at the end of a collapse, so a show call while the strip is open, or a hide call while
 * it is gone, does nothing.
 */
package com.telvitor.base_lib.widgets;

import app.util.DisplayUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AnimTips extends LinearLayout {
    /**
     * Full expanded height in pixels. After a show animation the layout height is left at this
     * value, replacing whatever height the layout declared.
     */
    private final int maxHeight;
    private TextView textView;
    private ProgressBar progressBar;

    public AnimTips(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxHeight = DisplayUtils.dipToPx(context, 28);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        progressBar = new ProgressBar(context);
        int spec = DisplayUtils.dipToPx(context, 24);
        progressBar.setLayoutParams(new LayoutParams(spec, spec));
        addView(textView);
        addView(progressBar);
    }

    /**
     * Animates the height in the current layout params over 400 ms and re-applies them on each
     * frame. The view must already have layout params, as it does when inflated from XML.
     */
    private void animateVisibility(final boolean show) {
        ValueAnimator valueAnimator = show
                ? ValueAnimator.ofInt(0, maxHeight)
                : ValueAnimator.ofInt(maxHeight, 0);
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        valueAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            layoutParams.height = value;
            setLayoutParams(layoutParams);
            requestLayout();
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Turning GONE only after the height has reached 0 lets the collapse be seen,
                // while the expand turns VISIBLE first so its growth is shown.
                if (!show) {
                    setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {
                if (show) {
                    setVisibility(View.VISIBLE);
                }
                super.onAnimationStart(animator);
            }
        });
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    public void hide() {
        hideAfter(0);
    }


    public void hideAfter(int delay) {
        if (getVisibility() == View.VISIBLE) {
            // A float animator running for the delay acts as the timer: the collapse starts on the
            // frame whose value is 1, which is the last frame. Example: hideAfter(2000) waits
            // about 2 s, then collapses over 400 ms.
            if (delay > 0) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.setDuration(delay);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        if (value == 1)
                            setAnimVisible(AnimTips.this, false);
                    }
                });
                valueAnimator.start();
            } else {
                animateVisibility(false);
            }
        }
    }

    public void showMessageRes(int resId, boolean loading) {
        showMessage(getContext().getString(resId), loading);
    }

    /**
     * The text and spinner update even when the strip is already showing; in that case only the
     * expand animation is skipped.
     */
    public void showMessage(String text, boolean loading) {
        textView.setText(text);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (getVisibility() == View.GONE) {
            animateVisibility(true);
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    static void setAnimVisible(AnimTips view, boolean visible) {
        view.animateVisibility(visible);
    }
}
