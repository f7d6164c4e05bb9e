/*
 * Exposes three fixed integer constants, each assigned once in a static initializer when the class
 * is first loaded.
 */
package com.misaza.lib.cropperhub;

public final class CropperResourceIds {

    public static final int cropperResIdFirst;
    public static final int cropperResIdSecond;
    public static final int cropperResIdThird;

    static {
        cropperResIdFirst = 2131099711;
        cropperResIdSecond = 2131099712;
        cropperResIdThird = 2131099737;
    }
}
