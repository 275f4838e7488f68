package app.resources;

import com.telvitor.ble_datatrans.R;

/**
 * Attribute ids. aapt puts attributes at type 1, so the first-build values (type 4) point at R.
 */
public abstract class ResourceIds {

  public static final int firstResId = R.attr.firstResId;

  public static final int secondResId = R.attr.secondResId;

  public static final int thirdResId = R.attr.thirdResId;

}
