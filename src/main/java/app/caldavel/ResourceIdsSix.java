/*
 * Holds one fixed integer constant, named as a resource identifier.
 */
package app.caldavel;

public final class ResourceIdsSix {

    public static final int resId = 2132148224;
}
