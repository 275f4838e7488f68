/*
 * Holds an immutable trio of transmit PHY, receive PHY and PHY option values, as produced by
 * Phy.toParameter, with value-based equality so two instances built from the same enum constant
 * compare equal.
 */
package app.phy;

public final class PhyParameter {

    private final int txPhy;
    private final int rxPhy;
    private final int phyOptions;

    public PhyParameter(int txPhy, int rxPhy, int phyOptions) {
        this.txPhy = txPhy;
        this.rxPhy = rxPhy;
        this.phyOptions = phyOptions;
    }

    public final int getPhyOptions() {
        return phyOptions;
    }

    public final int getRxPhy() {
        return rxPhy;
    }

    public final int getTxPhy() {
        return txPhy;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof PhyParameter)) {
            return false;
        } else {
            PhyParameter another = (PhyParameter) object;
            if (this.txPhy != another.txPhy) {
                return false;
            } else if (this.rxPhy != another.rxPhy) {
                return false;
            } else {
                return this.phyOptions == another.phyOptions;
            }
        }
    }

    public int hashCode() {
        // Combines the three ints in declaration order with the usual multiply-by-31 scheme; e.g.
        // 2, 2, 0 gives (2*31+2)*31+0 = 1984, and equal objects hash alike since equals compares
        // the same three fields.
        int result = this.txPhy;
        result = result * 31 + this.rxPhy;
        return result * 31 + this.phyOptions;
    }

    public String toString() {
        return "PhyParameter(txPhy=" + this.txPhy + ", rxPhy=" + this.rxPhy + ", phyOptions=" + this.phyOptions + ")";
    }
}
