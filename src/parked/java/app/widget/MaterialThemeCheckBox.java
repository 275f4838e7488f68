/*
 * A checkbox that can tint its button with colors taken from the current theme. The constructor
 * wraps the context in a theme overlay and applies any explicit buttonTint attribute, then records
 * the useMaterialThemeColors flag. When the view attaches to a window with the flag set and no
 * button tint present, it builds a four-state tint list from the theme's control colors, caches
 * it, and applies it. Calling setUseMaterialThemeColors later either reapplies that cached list or
 * clears the tint.
 */
package app.widget;

import material.AppState;
import material.Attr;
import material.Styleable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import ui.color.ColorUtils;
import resources.ResourceUtils;
import theme.ThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {

    private static final int defStyleRes;

    /**
     * Rows are enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked.
     * ColorStateList picks the first row that matches, and the color array built below is indexed
     * in this same order, so both must be reordered together.
     */
    private static final int[][] stateTintStates;

    static {
        defStyleRes = AppState.defaultCheckBoxStyle;
        stateTintStates = new int[][] { new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
        };
    }

    private boolean useMaterialThemeColors;
    private ColorStateList themeTintList;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        // Falls back to the checkbox style attribute as the default style, which is resolved
        // together with defStyleRes when reading attributes.
        this(context, attrs, Attr.checkboxStyle);
    }

    public MaterialThemeCheckBox(
            Context context, AttributeSet attrs, int defStyle) {
        // The overlay wrap must happen before super runs, because the superclass inflates its own
        // attributes from whatever context it receives.
        super(ThemeOverlay.wrap(context, attrs, defStyle, defStyleRes), attrs, defStyle);
        // Ensure we are using the correctly themed context rather than the context that was passed in.
        context = getContext();

        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        Styleable.CheckBox,
                        defStyle,
                        defStyleRes);

        // An explicit buttonTint is applied right away, so by attach time getButtonTintList is
        // non-null and the theme tint is skipped.
        if (a.hasValue(Styleable.CheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this,
                    ResourceUtils.getColorStateList(context, a, Styleable.CheckBox_buttonTint));
        }
        useMaterialThemeColors =
                a.getBoolean(Styleable.CheckBox_useMaterialThemeColors, false);
        // Recycled only after both reads, since the TypedArray cannot be used once it is released.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built on the first call and reused afterwards, so the colors reflect the theme as it was
        // at that moment.
        if (themeTintList == null) {
            int controlActivatedColor =
                    ColorUtils.getViewColor(this,
                            Attr.colorControlActivated);
            int controlColor = ColorUtils.getViewColor(this,
                    Attr.colorControl);

            int disabledControlColor = ColorUtils.getViewColor(this,
                    Attr.colorControlDisabled);
            final int[][] stateTintStates = MaterialThemeCheckBox.stateTintStates;
            final int[] stateTintColors = new int[stateTintStates.length];
            // Each entry blends the activated color with a second theme color: full ratio for
            // enabled+checked, 0.54 for enabled+unchecked, and 0.38 for both disabled rows.
            stateTintColors[0] = ColorUtils.blend(controlActivatedColor, controlColor, 1f);
            stateTintColors[1] = ColorUtils.blend(controlActivatedColor, disabledControlColor, 0.54F);
            stateTintColors[2] = ColorUtils.blend(controlActivatedColor, disabledControlColor, 0.38F);
            stateTintColors[3] = ColorUtils.blend(controlActivatedColor, disabledControlColor, 0.38F);

            themeTintList = new ColorStateList(stateTintStates, stateTintColors);
        }
        return themeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Apply the theme tint only when no button tint has been set.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets whether the checkbox uses the Material theme colors as its button tint.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // Passing false clears the button tint entirely, including a tint that came from the
        // buttonTint attribute.
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
