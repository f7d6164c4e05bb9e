/*
 * Holds a single fixed integer constant named as a resource identifier.
 */
package app.caldavel;

public final class ResourceIdsOne {

    public static final int resId = 2131099737;
}
