package app.nav;

import android.content.res.Configuration;

import kotlin.jvm.internal.Intrinsics;

public final class MultiWindowConfig {
  private final boolean isInMultiWindowMode;
  private Configuration newConfig;

  /**
   * Returns whether the app is currently in multi-window mode.
   */
  public final boolean isInMultiWindowMode() {
    return isInMultiWindowMode;
  }

  /**
   * Base constructor with only the multi-window mode.
   */
  public MultiWindowConfig(boolean isInMultiWindowMode) {
    this.isInMultiWindowMode = isInMultiWindowMode;
  }

  /**
   * Constructor that also stores the new {@link Configuration}.
   *
   * @param isInMultiWindowMode Whether the app is in multi-window mode.
   * @param newConfig The new configuration.
   */
  public MultiWindowConfig(boolean isInMultiWindowMode, Configuration newConfig) {
    // Delegating keeps the final isInMultiWindowMode assigned in exactly one place.
    this(isInMultiWindowMode);
    Intrinsics.checkNotNullParameter(newConfig, "newConfig");
    // Only this constructor sets newConfig; the one-argument constructor leaves it null.
    this.newConfig = newConfig;
  }
}
