/*
 * Lists the four Bluetooth LE physical-layer choices and converts each into the transmit mask,
 * receive mask and coding option that a PHY request takes, bundled as a PhyParameter.
 */
package app.phy;

import android.bluetooth.BluetoothDevice;

import kotlin.NoWhenBranchMatchedException;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Phy {
    PHY_1M,
    PHY_2M,
    PHY_500K,
    PHY_125K;

    private static final EnumEntries<Phy> lookup = EnumEntriesKt.enumEntries(Phy.values());

    /**
     * Both directions always get the same mask; the two coded choices share the coded mask and
     * differ only in the option, S2 for PHY_500K and S8 for PHY_125K.
     */
    public final PhyParameter toParameter() {
        switch (this) {
            case PHY_1M:
                return new PhyParameter(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            case PHY_2M:
                return new PhyParameter(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            case PHY_500K:
                return new PhyParameter(BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S2);
            case PHY_125K:
                return new PhyParameter(BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S8);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
