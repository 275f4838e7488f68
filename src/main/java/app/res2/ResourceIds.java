/*
 * Holds a single integer resource ID as a compile-time constant for other code to reference.
 */
package app.res2;

public abstract class ResourceIds {
    public static final int titleResId = 2131887250;
}
