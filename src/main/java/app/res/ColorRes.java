/*
 * Holds integer resource constants for a color, one taken from R.
 */
package app.res;

public abstract class ColorRes {
    public static final int ID = 2131099685;
    public static final int trans_bg = R.color.trans_bg;
}
