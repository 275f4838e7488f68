/*
 * Builds the OadHandler for a given OadType, with several types sharing one handler class;
 * R2OadProxy and OnChipOad also receive the type itself.
 */
package ble.oad;

import ble.phyoad.PhyOadProxy;

import com.ixreno.ble.BleService;

public abstract class OadFactory {
    public static OadHandler create(BleService bleService, OadCallback callback, OadType oadType) {
        OadHandler hler = null;
        // A type with no case here leaves the result null, and a null oadType throws
        // NullPointerException from the switch.
        switch (oadType) {
            case cc23xx_oad:
                hler = new OadProxy(bleService, callback);
                break;
            case cc2640_r2_oad:
            case cc2640_oad_2_0_0:
                hler = new R2OadProxy(bleService, callback, oadType);
                break;
            case cc2640_on_chip_oad:
            case cc2541_oad:
            case cc2541_large_img_oad:
                hler = new OnChipOad(bleService, callback, oadType);
                break;
            case cc2640_off_chip_oad:
                hler = new OffChipOad(bleService, callback);
                break;
            case large_mtu_oad:
                hler = new LargeMtuOad(bleService, callback);
                break;
            case phy6202_oad:
                hler = new PhyOadProxy(bleService, callback);
                break;
        }
        return hler;
    }
}
