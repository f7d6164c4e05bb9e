/*
 * Exposes one fixed integer constant, assigned once in a static initializer at class load.
 */
package com.misaza.lib.cropperhub;

public final class CropperResourceIdsB {

    public static final int cropperResIdSingle;

    static {
        cropperResIdSingle = 2131165998;
    }
}
