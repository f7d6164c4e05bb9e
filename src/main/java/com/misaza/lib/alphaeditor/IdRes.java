package com.misaza.lib.alphaeditor;

/** View and menu ids the editor's screens look up, by name. */
public final class IdRes {
    public static final int image = R.id.picpick_image;
}
