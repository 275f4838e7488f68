package app.nav;

import android.content.res.Configuration;

import e2.l_2;

public final class MultiWindowState {
  private final boolean isInMultiWindowMode;
  private Configuration newConfig;

  public final boolean isInMultiWindowMode() {
    return isInMultiWindowMode;
  }

  public MultiWindowState(boolean isInMultiWindowMode) {
    this.isInMultiWindowMode = isInMultiWindowMode;
  }

  /**
   * Chains to the one-argument constructor. newConfig is assigned only here and stays null
   * otherwise.
   */
  public MultiWindowState(boolean isInMultiWindowMode, Configuration newConfig) {
    this(isInMultiWindowMode);
    l_2.e(newConfig, "newConfig");
    this.newConfig = newConfig;
  }
}
