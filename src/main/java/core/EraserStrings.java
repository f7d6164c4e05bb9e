package core;

import com.misaza.cupace.R;

/**
 * Strings of the eraser view.
 */
public final class EraserStrings {
    public static final int saving = R.string.bgeraser_saving;
}
