package ble.oad;

/**
 * The kinds of firmware image update, each with the handler OadFactory makes for it. The order is
 * kept: FirmwareVersionDb stores the ordinal. toString() is the title the type lists show.
 */
public enum OadType {
    cc2541_oad("CC2541 OAD"),
    cc2541_large_img_oad("CC2541 Large Image OAD"),
    cc2640_on_chip_oad("CC2640 On-Chip OAD"),
    cc2640_off_chip_oad("CC2640 Off-Chip OAD"),
    cc2640_r2_oad("CC2640 R2 OAD"),
    cc2640_oad_2_0_0("CC2640 OAD 2.0.0"),
    large_mtu_oad("Large MTU OAD"),
    phy6202_oad("PHY6202 OAD"),
    cc23xx_oad("CC23xx OAD");

    private final String title;

    OadType(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
