/*
 * Holds four fixed integer constants, each named as a resource identifier.
 */
package app.caldavel;

public final class ResourceIdsFour {

    public static final int firstResId = 2131558434;
    public static final int secondResId = 2131558438;
    public static final int thirdResId = 2131558478;
    public static final int fourthResId = 2131558480;
}
