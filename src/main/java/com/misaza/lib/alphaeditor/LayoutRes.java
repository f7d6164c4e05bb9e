/*
 * Copies four layout ids from this library's R class under short names; stickerItem holds
 * sticker_item.
 */
package com.misaza.lib.alphaeditor;

/** Layouts the editor's screens inflate, by name. */
public final class LayoutRes {
    public static final int stickerItem = R.layout.sticker_item;
    public static final int native_ad = R.layout.native_ad;
    public static final int picpick_row_action = R.layout.picpick_row_action;
    public static final int picpick_row = R.layout.picpick_row;
}
