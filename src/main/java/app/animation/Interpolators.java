/*
 * Keeps shared, stateless framework interpolator instances for reuse across animations, plus float
 * and int linear-interpolation helpers that clampedLerp builds on.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public abstract class Interpolators {

    /**
     * 匀速插值器
     */
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    public static final TimeInterpolator overshootInterpolator = new OvershootInterpolator();

    public static final TimeInterpolator anticipateInterpolator = new AnticipateInterpolator();

    public static final TimeInterpolator accelerateInterpolator = new AccelerateInterpolator();

    /** 减速插值器 */
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    
    /**
     * Amount is not clamped, so values outside 0..1 extrapolate; e.g. lerp(10, 20, 0.25) = 10 +
     * 0.25 * 10 = 12.5.
     */
    public static float lerp(float start, float end, float amount) {
        return start + amount * (end - start);
    }

    // value 不超过 min 时取 start，不小于 max 时取 end，其间按比例插值
    public static float clampedLerp(float start, float end, float min, float max, float value) {
        if (value <= min) {
            return start;
        } else if (value >= max) {
            return end;
        } else {
            // Reached only when min < value < max, so max - min is positive; e.g. min 0, max 200,
            // value 50 gives amount 0.25.
            return lerp(start, end, (value - min) / (max - min));
        }
    }

    public static int lerpInt(int start, int end, float amount) {
        // Only the offset is rounded; e.g. lerpInt(0, 3, 0.5) = 0 + round(1.5) = 2.
        return start + Math.round(amount * (end - start));
    }
    
}
