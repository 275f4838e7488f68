/*
 * Receives notice when a PoolItem entry's transition starts and ends.
 */
package app.nav;

import util.pool.PoolItem;

public interface TransitionCallbacks {
  void onTransitionStart(PoolItem entry);

  void onTransitionEnd(PoolItem entry);
}
