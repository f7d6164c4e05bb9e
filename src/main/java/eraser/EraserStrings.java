/*
 * String resource ids for the eraser screen: mode titles, exit dialog texts, undo and redo empty
 * messages, the load and no-image errors, and the threshold hint. Each is an id, not text, so it
 * must go through getString or a view's setText before anything is shown.
 */
package eraser;

import com.misaza.cupace.R;

/**
 * Strings of the eraser screen.
 */
public final class EraserStrings {
    public static final int noImageText = R.string.bgeraser_no_image_text;
    public static final int loadErrorText = R.string.bgeraser_load_error_text;
    public static final int magicEraseTitle = R.string.bgeraser_magic_erase_title;
    public static final int manualEraseTitle = R.string.bgeraser_manual_erase_title;
    public static final int repairTitle = R.string.bgeraser_repair_title;
    public static final int exitTitle = R.string.bgeraser_exit_title;
    public static final int exitConfirmText = R.string.bgeraser_exit_confirm_text;
    public static final int exitCancelText = R.string.bgeraser_exit_cancel_text;
    public static final int redoEmptyText = R.string.bgeraser_redo_empty_text;
    public static final int undoEmptyText = R.string.bgeraser_undo_empty_text;
    public static final int thresholdHintFormat = R.string.bgeraser_threshold_hint_format;
}
