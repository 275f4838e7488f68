/*
 * Gives six string-array resource ids of the same package's R class as static fields. The class is
 * abstract and holds nothing else.
 */
package app.res;

/**
 * String arrays of the beacon screens.
 */
public abstract class ArrayRes {
    public static final int choiceItemsPrimary = R.array.choiceItemsPrimary;
    public static final int choiceItemsSecondary = R.array.choiceItemsSecondary;
    public static final int console_tabs = R.array.console_tabs;
    public static final int modeItemsDefault = R.array.modeItemsDefault;
    public static final int modeItemsPrimary = R.array.modeItemsPrimary;
    public static final int modeItemsSecondary = R.array.modeItemsSecondary;
}
