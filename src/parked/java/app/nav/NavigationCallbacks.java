/*
 * Receives notice when a PoolItem entry is added or removed.
 */
package app.nav;

import util.pool.PoolItem;

public interface NavigationCallbacks {
  void onEntryAdded(PoolItem entry);

  void onEntryRemoved(PoolItem entry);
}
