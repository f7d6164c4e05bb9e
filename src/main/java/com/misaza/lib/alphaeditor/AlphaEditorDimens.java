/*
 * Holds two fixed integer constants named as resource ids, in a final class.
 */
package com.misaza.lib.alphaeditor;

public final class AlphaEditorDimens {

  public static final int firstDimenResId = 2131165340;

  public static final int secondDimenResId = 2131165998;
}
