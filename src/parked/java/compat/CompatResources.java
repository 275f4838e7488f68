package compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.b0_2;

/**
 * Static lookups of color state lists and drawables by resource id, routed through androidx
 * helpers instead of Context.
 */
public abstract class CompatResources {
    public static ColorStateList getColorStateList(Context context, int id) {
        return z.a_2.d(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return b0_2.h().j(context, id);
    }
}
