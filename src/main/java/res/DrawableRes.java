/*
 * Exposes the app's right-arrow drawable resource id as a constant.
 */
package res;

import com.telvitor.ble_datatrans.R;

/**
 * Drawable ids.
 */
public abstract class DrawableRes {
    public static final int ic_arrow_right = R.drawable.ic_arrow_right;
}
