/*
 * Holds three fixed integer constants named as resource ids, in a final class.
 */
package com.misaza.lib.alphaeditor;

public final class AlphaEditorColors {

  public static final int primaryResId = 2131099677;

  public static final int secondaryResId = 2131099737;

  public static final int tertiaryResId = 2131099750;
}
