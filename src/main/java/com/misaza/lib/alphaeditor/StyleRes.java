package com.misaza.lib.alphaeditor;

/** Styles the editor's dialogs use, by name. */
public final class StyleRes {
    public static final int progressDialogTheme = R.style.AlphaEditorProgressDialog;
}
