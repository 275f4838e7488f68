/*
 * Tints a color toward a theme color by an amount that grows with distance. The settings come from
 * theme attributes or are passed in directly. applyIfEnabled acts only when the tint is enabled
 * and the color, made opaque, equals alphaTarget. tintWithAlpha blends the opaque color with
 * tintColor by distanceFactor, lays overlayColor on top at a small fixed alpha when the factor is
 * positive, and then restores the input's alpha.
 */
package app.tint;

import app.graphics.ColorChannels;
import app.resolve.AttrResolver;
import app.theme.ThemeAttrs;
import ui.color.ColorMixer;

import android.content.Context;
import android.graphics.Color;

public class ProximityTint {
    /**
     * 2% of 255 rounded, which gives 5.
     */
    private static final int TINT_LEVEL = (int) Math.round(255D * 0.02);

    private final boolean enabled;
    private final int tintColor;
    private final int overlayColor;
    private final int alphaTarget;
    private final float density;

    public ProximityTint(Context context) {
        this(
            AttrResolver.resolveBoolean(context, ThemeAttrs.tintEnabled, false),
            ColorMixer.getThemeColor(context, ThemeAttrs.tintColor, 0),
            ColorMixer.getThemeColor(context, ThemeAttrs.overlayColor, 0),
            ColorMixer.getThemeColor(context, ThemeAttrs.alphaTarget, 0),
            context.getResources()
                .getDisplayMetrics().density
        );
    }

    public ProximityTint(boolean enabled, int tintColor, int overlayColor, int alphaTarget, float density) {
        this.enabled = enabled;
        this.tintColor = tintColor;
        this.overlayColor = overlayColor;
        this.alphaTarget = alphaTarget;
        this.density = density;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean matchesAlpha(int color) {
        // Compares the color, with alpha forced to 255, against alphaTarget, so the input's own
        // alpha is ignored.
        return ColorChannels.setAlpha(color, 255) == alphaTarget;
    }

    /**
     * Divides by screen density, computes log1p(d) * 4.5 + 2 and scales it to a fraction capped at
     * 1. With density 2 and 10 meters, d is 5, log1p(5) is about 1.79, f is about 10.06 and the
     * result is about 0.10. A zero or negative density or distance gives 0.
     */
    public float distanceFactor(float distanceMeters) {
        if (density <= 0F || distanceMeters <= 0F) return 0F;
        final float d = distanceMeters / density;
        final float f = (float) Math.log1p(d) * 4.5F + 2F;
        return Math.min(f / 100F, 1F);
    }

    public int tintWithAlpha(int color, float distanceMeters) {
        float factor = distanceFactor(distanceMeters);
            // The alpha is saved and the color made opaque so the blend and overlay work on RGB
            // only. The saved alpha is restored on return.
            int alpha = Color.alpha(color);
            color = ColorChannels.setAlpha(color, 255);

            color = ColorMixer.blend(
                color,
                tintColor,
                factor);

            // The overlay is applied only when there is some tint and overlayColor is non-zero.
            if (factor > 0 && overlayColor != 0) {
                color = ColorMixer.overlay(
                    color,
                    ColorChannels.setAlpha(overlayColor, TINT_LEVEL)
                );
            }
            return ColorChannels.setAlpha(color, alpha);
    }
    public int applyIfEnabled(int color, float distanceMeters) {
        if (!enabled || !matchesAlpha(color)) return color;
        return tintWithAlpha(color, distanceMeters);
    }
}
