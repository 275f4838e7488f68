/*
 * Holds motion settings for one View. The constructor resolves an interpolator and medium, short
 * and fast durations through MotionUtil from the view's Context. It passes the MotionAttrs
 * attribute with a bezier easing, or with 300, 150 or 100, and subclasses read the resulting
 * protected fields.
 */
package app.motion;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import anim.Easing;
import theme.MotionAttrs;

public abstract class MotionConfig
{
	protected final View view;
	protected final int mediumDuration, shortDuration, fastDuration;
	private final TimeInterpolator interpolator;

	public MotionConfig(View view)
	{
		this.view = view;
		final Context context = view.getContext();
		this.interpolator = MotionUtil.resolveInterpolator(context, MotionAttrs.interpolator,
								Easing.bezier(0f, 0f, 0f, 1f));
		this.mediumDuration = MotionUtil.resolveDuration(context, MotionAttrs.mediumDuration, 300);
		this.shortDuration = MotionUtil.resolveDuration(context, MotionAttrs.shortDuration, 150);
		this.fastDuration = MotionUtil.resolveDuration(context, MotionAttrs.fastDuration, 100);
	}
}
