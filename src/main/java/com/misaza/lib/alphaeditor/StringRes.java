package com.misaza.lib.alphaeditor;

/** Strings the editor's screens show, by name. */
public final class StringRes {
    public static final int you_dont_have_app_installed = R.string.you_dont_have_app_installed;
    public static final int title_success = R.string.title_success;
    public static final int default_text = R.string.default_text;
    public static final int font_load_error = R.string.font_load_error;
}
