/*
 * Holds one integer key constant, set once in a static initializer.
 */
package R;

public abstract class ViewTagKeys {
    public static final int viewTagKey;

    static {
        viewTagKey = 2131296462;
    }
}
