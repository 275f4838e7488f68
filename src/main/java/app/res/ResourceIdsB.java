package app.res;

/**
 * Menus of the beacon screens: FIRST_ID the consoles', SECOND_ID the scan screen's.
 */
public abstract class ResourceIdsB {
    public static final int FIRST_ID = R.menu.menu_beacon_console;
    public static final int SECOND_ID = R.menu.menu_beacon_scan;
}
