package eraser;

import com.misaza.cupace.R;

/**
 * Layouts of the eraser screen and its smooth-edges dialog.
 */
public final class EraserLayouts {
    public static final int eraserLayout = R.layout.bgeraser_activity;
    public static final int edgeDialogLayout = R.layout.bgeraser_edge_dialog;
}
