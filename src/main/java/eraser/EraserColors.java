/*
 * Colour resource ids for the eraser screen's buttons in their default, selected and disabled
 * looks. They are ids, so resolve them through resources before tinting.
 */
package eraser;

import com.misaza.cupace.R;

/**
 * Colours of the eraser screen's buttons.
 */
public final class EraserColors {
    public static final int defaultTint = R.color.bgeraser_default_tint;
    public static final int selectedBackground = R.color.bgeraser_selected_background;
    public static final int selectedTint = R.color.bgeraser_selected_tint;
    public static final int disabledTint = R.color.bgeraser_disabled_tint;
}
