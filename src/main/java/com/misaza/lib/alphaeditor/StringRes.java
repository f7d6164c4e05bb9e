/*
 * Copies twelve string resource ids from this library's R class into constants, which callers pass
 * to Toast or getString without reaching R.
 */
package com.misaza.lib.alphaeditor;

/** Strings the editor's screens show, by name. */
public final class StringRes {
    public static final int you_dont_have_app_installed = R.string.you_dont_have_app_installed;
    public static final int title_success = R.string.title_success;
    public static final int default_text = R.string.default_text;
    public static final int font_load_error = R.string.font_load_error;
    public static final int cutsDestFileName = R.string.cutsDestFileName;
    public static final int cutsDestPrefix = R.string.cutsDestPrefix;
    public static final int destFileName = R.string.destFileName;
    public static final int destPrefix = R.string.destPrefix;
    /**
     * AlphaEditorView shows this in a toast when Glide fails to load a layer.
     */
    public static final int failedLoadImage = R.string.failedLoadImage;
    public static final int failedLoadPhoto = R.string.failedLoadPhoto;
    public static final int thumbnailName = R.string.thumbnailName;
    public static final int savingImage = R.string.savingImage;
}
