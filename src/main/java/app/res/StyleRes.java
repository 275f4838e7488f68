/*
 * Holds integer resource constants for a style, one taken from R.
 */
package app.res;

public abstract class StyleRes {
    public static final int ID = 2131887252;
    public static final int theme_AlertDialog = R.style.theme_AlertDialog;
}
