/*
 * Colour resource ids for the eraser cursor. They are ids, not ARGB values, so resolve them
 * through resources before drawing.
 */
package core;

import com.misaza.cupace.R;

/**
 * Colours of the eraser cursor.
 */
public final class EraserColors {
    public static final int cursorColor = R.color.bgeraser_cursor_color;
    public static final int ringColor = R.color.bgeraser_ring_color;
    public static final int repairColor = R.color.bgeraser_repair_color;
}
