/*
 * Holds two fixed integer constants, each named as a resource identifier.
 */
package app.caldavel;

public final class ResourceIdsThree {

    public static final int firstResId = 2131231854;
    public static final int secondResId = 2131231855;
}
