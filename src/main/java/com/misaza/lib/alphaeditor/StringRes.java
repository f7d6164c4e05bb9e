package com.misaza.lib.alphaeditor;

/** String resources the editor library reads under these names. */
public final class StringRes {
    public static final int default_text = R.string.default_text;
    public static final int font_load_error = R.string.font_load_error;
}
