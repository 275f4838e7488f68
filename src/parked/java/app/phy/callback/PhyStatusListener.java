/*
 * Failure counterparts for PHY reads and updates, each passed the affected PoolItem.
 */
package app.phy.callback;

import util.pool.PoolItem;

public interface PhyStatusListener {

    void onPhyReadFailed(PoolItem poolItem);

    void onPhyUpdateFailed(PoolItem poolItem);
}
