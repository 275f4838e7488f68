/*
 * Callbacks for a PHY read or PHY update, each receiving the PoolItem involved.
 */
package app.phy.callback;

import util.pool.PoolItem;

public interface PhyChangeListener {

    void onPhyRead(PoolItem poolItem);

    void onPhyUpdate(PoolItem poolItem);
}
