/*
 * Gives view and menu item ids of the same package's R, each under its resource's own name, so
 * camel and snake case are mixed as they are there. ble.IdRes has the same simple name but reads
 * another R class, so the import decides which set of ids a caller gets.
 */
package app.res;

/**
 * View and menu item ids of the beacon screens.
 */
public abstract class IdRes {
    /**
     * Each field copies the id of the R entry with the same name. A field stays valid only while
     * that resource exists; without it this class no longer compiles.
     */
    public static final int actionSort = R.id.actionSort;
    public static final int actionText = R.id.actionText;
    public static final int beaconDistance = R.id.beaconDistance;
    public static final int beaconList = R.id.beaconList;
    public static final int beaconName = R.id.beaconName;
    public static final int beaconPercent = R.id.beaconPercent;
    public static final int beaconPercentIcon = R.id.beaconPercentIcon;
    public static final int beaconRssi = R.id.beaconRssi;
    public static final int beaconSignalIcon = R.id.beaconSignalIcon;
    public static final int btnModeOk = R.id.btnModeOk;
    public static final int btnTypeOk = R.id.btnTypeOk;
    /**
     * btn_confirm here and confirmButton further down read two distinct R entries, so changing one
     * leaves the other as it was.
     */
    public static final int btn_confirm = R.id.btn_confirm;
    public static final int btn_save = R.id.btn_save;
    public static final int btn_test = R.id.btn_test;
    public static final int confirmButton = R.id.confirmButton;
    public static final int container = R.id.container;
    public static final int edit_value = R.id.edit_value;
    public static final int extra_info = R.id.extra_info;
    public static final int extra_option = R.id.extra_option;
    public static final int fileImageType = R.id.fileImageType;
    public static final int filePath = R.id.filePath;
    public static final int hiddenMenuItem = R.id.hiddenMenuItem;
    public static final int layoutHigh = R.id.layoutHigh;
    public static final int lv_params = R.id.lv_params;
    public static final int menu_connect = R.id.menu_connect;
    public static final int menu_disconnect = R.id.menu_disconnect;
    public static final int menu_feedback = R.id.menu_feedback;
    public static final int nameInput = R.id.nameInput;
    public static final int nameLength = R.id.nameLength;
    public static final int pb_progress = R.id.pb_progress;
    public static final int progressBar = R.id.progressBar;
    public static final int recyclerPayload = R.id.recyclerPayload;
    public static final int spinnerHigh = R.id.spinnerHigh;
    public static final int spinnerLow = R.id.spinnerLow;
    public static final int spinnerType = R.id.spinnerType;
    public static final int spinner_value = R.id.spinner_value;
    public static final int swipeRefresh = R.id.swipeRefresh;
    /**
     * tabhost here is all lower case. The ble package's IdRes has tabHost, read from another R
     * class.
     */
    public static final int tabhost = R.id.tabhost;
    public static final int targetImageType = R.id.targetImageType;
    public static final int text_byte_count = R.id.text_byte_count;
    public static final int text_label = R.id.text_label;
    public static final int timer = R.id.timer;
    public static final int tipsview = R.id.tipsview;
    public static final int tv_device_id = R.id.tv_device_id;
    /**
     * tv_message also appears in ble.IdRes, but the two are read from different R classes, so they
     * need not hold the same value.
     */
    public static final int tv_message = R.id.tv_message;
    public static final int tv_percent = R.id.tv_percent;
    public static final int upgradeButton = R.id.upgradeButton;
    public static final int v_tip = R.id.v_tip;
}
