package com.misaza.lib.alphaeditor;

/** View ids the editor library looks up under these names. */
public final class IdRes {
    public static final int fontText = R.id.fontText;
}
