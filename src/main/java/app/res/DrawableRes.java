/*
 * Gives drawable ids of the same package's R as camel-case fields. There are eleven battery icons,
 * 0 to 100 in steps of ten, and six signal icons, levels 0 to 5.
 */
package app.res;

/**
 * Battery and signal icons of the beacon list.
 */
public abstract class DrawableRes {
    /**
     * Each field name drops the underscore of its resource name, so battery_0 becomes battery0.
     * Renaming a resource means renaming it here as well, or this class stops compiling.
     */
    public static final int battery0 = R.drawable.battery_0;
    public static final int battery10 = R.drawable.battery_10;
    public static final int battery20 = R.drawable.battery_20;
    public static final int battery30 = R.drawable.battery_30;
    public static final int battery40 = R.drawable.battery_40;
    public static final int battery50 = R.drawable.battery_50;
    public static final int battery60 = R.drawable.battery_60;
    public static final int battery70 = R.drawable.battery_70;
    public static final int battery80 = R.drawable.battery_80;
    public static final int battery90 = R.drawable.battery_90;
    public static final int battery100 = R.drawable.battery_100;
    public static final int signalLevel0 = R.drawable.signal_level_0;
    public static final int signalLevel1 = R.drawable.signal_level_1;
    public static final int signalLevel2 = R.drawable.signal_level_2;
    public static final int signalLevel3 = R.drawable.signal_level_3;
    public static final int signalLevel4 = R.drawable.signal_level_4;
    public static final int signalLevel5 = R.drawable.signal_level_5;
}
