/*
 * Holds one fixed integer constant named as a resource id, in a final class.
 */
package com.misaza.lib.alphaeditor;

public final class AlphaEditorStyles {

  public static final int styleResId = 2131689476;
}
