/*
 * Holds two fixed integer resource identifiers for mipmap resources.
 */
package app.res;

public abstract class MipmapRes {
    public static final int FIRST_ID = 2131623936;
    public static final int SECOND_ID = 2131623937;
}
