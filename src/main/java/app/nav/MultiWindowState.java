/*
 * Holds a multi-window flag and, with the two-argument constructor, a non-null Configuration; only
 * the flag has a getter, and newConfig stays null with the one-argument constructor.
 */
package app.nav;

import android.content.res.Configuration;

import kotlin.jvm.internal.Intrinsics;

public final class MultiWindowState {
  private final boolean isInMultiWindowMode;
  private Configuration newConfig;

  public final boolean isInMultiWindowMode() {
    return isInMultiWindowMode;
  }

  public MultiWindowState(boolean isInMultiWindowMode) {
    this.isInMultiWindowMode = isInMultiWindowMode;
  }

  public MultiWindowState(boolean isInMultiWindowMode, Configuration newConfig) {
    this(isInMultiWindowMode);
    Intrinsics.checkNotNullParameter(newConfig, "newConfig");
    this.newConfig = newConfig;
  }
}
