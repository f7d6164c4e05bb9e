/*
 * Holds one fixed integer constant named as a resource id, in a final class.
 */
package com.misaza.lib.alphaeditor;

public final class AlphaEditorThemes {

  public static final int themeResId = 2132148231;
}
