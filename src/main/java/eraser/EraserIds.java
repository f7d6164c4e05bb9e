/*
 * Collects the view ids used by the eraser screens as plain constants, so code can look up views
 * without importing R itself. Each value is an R.id, which stays the same in every layout that
 * declares that id, so one constant finds the view in whichever layout holds it. findViewById
 * returns null when the searched tree lacks it, so callers must search the right root.
 */
package eraser;

import com.misaza.cupace.R;

/**
 * View ids of the eraser screens.
 */
public final class EraserIds {
    public static final int adContainer = R.id.adContainer;
    public static final int magicEraseButton = R.id.magicEraseButton;
    public static final int manualEraseButton = R.id.manualEraseButton;
    public static final int repairButton = R.id.repairButton;
    public static final int zoomButton = R.id.zoomButton;
    public static final int edgeDialogPreview = R.id.edgeDialogPreview;
    public static final int edgeBlurBar = R.id.edgeBlurBar;
    public static final int edgeApplyButton = R.id.edgeApplyButton;
    public static final int edgeCancelButton = R.id.edgeCancelButton;
    public static final int edgeDialogContainer = R.id.edgeDialogContainer;
    public static final int edgeButton = R.id.edgeButton;
    public static final int themeButton = R.id.themeButton;
    public static final int undoButton = R.id.undoButton;
    public static final int redoButton = R.id.redoButton;
    public static final int backButton = R.id.backButton;
    public static final int eraserView = R.id.eraserView;
    public static final int backgroundContainer = R.id.backgroundContainer;
    public static final int cursorOffsetBar = R.id.cursorOffsetBar;
    public static final int cursorRadiusBar = R.id.cursorRadiusBar;
    public static final int magicThresholdBar = R.id.magicThresholdBar;
    public static final int thresholdHintText = R.id.thresholdHintText;
    public static final int magicOptionsView = R.id.magicOptionsView;
    public static final int modeTitleText = R.id.modeTitleText;
    public static final int radiusValueText = R.id.radiusValueText;
    public static final int thresholdValueText = R.id.thresholdValueText;
    public static final int undoCountText = R.id.undoCountText;
    public static final int redoCountText = R.id.redoCountText;
    public static final int undoIcon = R.id.undoIcon;
    public static final int redoIcon = R.id.redoIcon;
    public static final int backgroundPreview = R.id.backgroundPreview;
}
