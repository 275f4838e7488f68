/*
 * Exposes the app's seek bar thumb drawable id as a constant.
 */
package res;

import com.telvitor.ble_datatrans.R;

/**
 * Drawable ids.
 */
public abstract class Drawables {
    public static final int seekbar_thumb = R.drawable.seekbar_thumb;
}
