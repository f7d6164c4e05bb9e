package com.misaza.lib.alphaeditor;

/** Menus the editor's screens inflate, by name. */
public final class MenuRes {
    public static final int menu_success = R.menu.menu_success;
}
