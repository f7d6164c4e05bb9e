package com.misaza.lib.alphaeditor;

/** Fixed sizes the editor's panels use. */
public final class Constants {
    /** Side of one sticker tile in the sticker panel's grid, in pixels. */
    public static final int STICKER_ITEM_SIZE = 200;
}
