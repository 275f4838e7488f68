package ui.color;

import P0.b_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

public abstract class ColorUtils {

    /**
     * Returns {@code color} with its alpha scaled by {@code alpha} / 255.
     */
    public static int withAlpha(int color, int alpha) {
        // Integer division truncates. A color alpha of 128 with alpha 128 gives 128 * 128 / 255 =
        // 64, and alpha 255 keeps 128. Inputs within 0..255 stay within 0..255.
        int colorAlpha = Color.alpha(color);

        // remap the alpha between 0 and 255
        alpha = colorAlpha * alpha / 255;

        return B.a_2.k(color, alpha);
    }

    /**
     * Resolves the color of theme attribute {@code attr}.
     *
     * @return the resolved color, or {@code fallback} if the attribute isn't set.
     */
    public static int getThemeColor(Context context, int attr, int fallback) {
        // The fallback applies only when the lookup returns null; a resolved value of 0 is
        // returned as is.
        Integer color = resolveColor(context, attr);
        return color != null ? color : fallback;
    }

    /**
     * Resolves the color of theme attribute {@code attr}, passing {@code name} on to the attribute lookup.
     */
    public static int getColorByName(Context context, int attr, String name) {
        TypedValue typedValue = b_2.e(context, attr, name);
        return resolveColorValue(context, typedValue);
    }

    /**
     * Resolves the color of theme attribute {@code attr} from the context of {@code view}.
     */
    public static int getViewColor(View view, int attr) {
        TypedValue typedValue = b_2.f(view, attr);
        return resolveColorValue(view.getContext(), typedValue);
    }

    /**
     * Resolves against the view's context and returns defaultValue when the attribute isn't set.
     */
    public static int getViewColorOrDefault(View view, int attr, int defaultValue) {
        return getThemeColor(view.getContext(), attr, defaultValue);
    }

    /**
     * Resolves theme attribute {@code resId} to a color.
     *
     * @return the color, or {@code null} if the attribute isn't set.
     */
    public static Integer resolveColor(Context context, int resId) {
        TypedValue typedValue = b_2.a(context, resId);
        return typedValue != null ? resolveColorValue(context, typedValue) : null;
    }

    /**
     * Resolves theme attribute {@code resId} to a {@code ColorStateList}.
     *
     * @return the resolved {@code ColorStateList}, or {@code defColorStateList} if it couldn't be resolved.
     */
    public static ColorStateList getColorStateListOrDefault(Context context, int resId, ColorStateList defColorStateList) {
        TypedValue typedValue = b_2.a(context, resId);
        ColorStateList value = typedValue != null ? toColorStateList(context, typedValue) : null;
        return value != null ? value : defColorStateList;
    }

    /**
     * Resolves theme attribute {@code resId} to a {@code ColorStateList}.
     *
     * @return the resolved {@code ColorStateList}, or {@code null} if the attribute isn't set
     * or holds neither a resource nor a non-zero color.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        TypedValue typedValue = b_2.a(context, resId);
        if (typedValue == null) {
            return null;
        }
        // A resource reference takes precedence over the raw data value.
        if (typedValue.resourceId != 0) {
            return z.a_2.d(context, typedValue.resourceId);
        }
        // A data value of 0 yields null here, whereas getColorStateListOrDefault wraps it as a
        // transparent list.
        if (typedValue.data != 0) {
            return ColorStateList.valueOf(typedValue.data);
        }
        return null;
    }

    public static boolean isLight(int color) {
        // Fully transparent is never light, whatever B.a_2.d returns.
        return color != Color.TRANSPARENT && B.a_2.d(color) > 0.5;
    }

    /**
     * Composite two potentially translucent {@code colors} together.
     */
    public static int overlay(int color, int color2) {
        // B.a_2.g receives the colors in reverse order, color2 first.
        return B.a_2.g(color2, color);
    }

    /**
     * Scales the alpha of {@code color2} by {@code factor} and overlays it with {@code color1}.
     *
     * @param factor The factor applied to the alpha of {@code color2}.
     * @return The blended color
     */
    public static int blend(int color1, int color2, float factor) {
        // An alpha of 200 with factor 0.5 gives 100; 255 with 0.25 rounds 63.75 to 64. A factor
        // within 0..1 keeps the alpha within 0..255.
        int alpha = Math.round(Color.alpha(color2) * factor);
        color2 = B.a_2.k(color2, alpha);
        return overlay(color1, color2);
    }

    /**
     * Blends the colors of two theme attributes resolved from the context of {@code view}.
     *
     * @param view    A View.
     * @param resId1  The first color attribute.
     * @param resId2  The second color attribute.
     * @param factor  The factor applied to the alpha of the second color.
     * @return The blended color.
     */
    public static int blendViewColors(View view, int resId1, int resId2, float factor) {
        int color1 = getViewColor(view, resId1);
        int color2 = getViewColor(view, resId2);
        return blend(color1, color2, factor);
    }

    /**
     * A resource reference is resolved through z.a_2.c; otherwise the data field is taken as the
     * color itself.
     */
    private static int resolveColorValue(Context context, TypedValue typedValue) {
        return typedValue.resourceId != 0 ? z.a_2.c(context, typedValue.resourceId) : typedValue.data;
    }

    private static ColorStateList toColorStateList(Context context, TypedValue value) {
        // Without a resource, data is wrapped even when it is 0.
        return value.resourceId == 0 ? ColorStateList.valueOf(value.data)
          : z.a_2.d(context, value.resourceId);
    }
}
