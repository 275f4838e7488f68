package app.resources;

/**
 * These are compile-time constants, so callers inline the values and must be recompiled when they
 * change.
 */
public abstract class ResourceIds {

  public static final int firstResId = 2130968628;

  public static final int secondResId = 2130969230;

  public static final int thirdResId = 2130969469;

}
