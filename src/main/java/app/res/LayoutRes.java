/*
 * Gives layout ids of the same package's R. ble.LayoutRes shares the simple name but reads another
 * R class.
 */
package app.res;

/**
 * Layout resource ids of the beacon screens.
 */
public abstract class LayoutRes {
    /**
     * The fields up to activityNameSet, and beaconListItem, are camel-case renames of snake-case
     * resource names. The rest keep the resource name as it stands.
     */
    public static final int activityAdvMode = R.layout.activity_adv_mode;
    public static final int activityAdvType = R.layout.activity_adv_type;
    public static final int activityBeaconScan = R.layout.activity_beacon_scan;
    public static final int activityBeaconUpdate = R.layout.activity_beacon_update;
    public static final int activityNameSet = R.layout.activity_name_set;
    public static final int activity_beacon_console = R.layout.activity_beacon_console;
    public static final int activity_reg_dec_value = R.layout.activity_reg_dec_value;
    public static final int activity_reg_hex_value = R.layout.activity_reg_hex_value;
    public static final int activity_tx_power_set = R.layout.activity_tx_power_set;
    public static final int beaconListItem = R.layout.beacon_list_item;
    public static final int dialog_fw_update = R.layout.dialog_fw_update;
    public static final int fragment_beacon_params = R.layout.fragment_beacon_params;
}
