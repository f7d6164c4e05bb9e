/*
 * Holds one fixed integer constant named as a resource id, in a final class.
 */
package com.misaza.lib.alphaeditor;

public final class AlphaEditorStrings {

  public static final int stringResId = 2132017514;
}
