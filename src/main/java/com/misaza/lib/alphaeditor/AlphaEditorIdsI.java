package com.misaza.lib.alphaeditor;

/** Styles the editor's dialogs use, by name. */
public final class AlphaEditorIdsI {
    public static final int progressDialogTheme = R.style.AlphaEditorProgressDialog;
}
