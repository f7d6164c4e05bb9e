/*
 * Gives code in app.caldavel view ids under plain names, each equal to the app's R.id entry of the
 * same name.
 */
package app.caldavel;

import com.misaza.cupace.R;

/**
 * Holds ids only; a lookup with one of these finds a view only when the inflated layout declares
 * that id.
 */
public final class IdRes {
    public static final int adRelLayoutBottom = R.id.adRelLayoutBottom;
    public static final int adRelLayoutTop = R.id.adRelLayoutTop;
    public static final int thumbDialog2 = R.id.thumbDialog2;
    public static final int textDialog2 = R.id.textDialog2;
    public static final int buttonDialog2 = R.id.buttonDialog2;
    public static final int relative_layout = R.id.relative_layout;
    public static final int help_view = R.id.help_view;
    public static final int clear = R.id.clear;
    public static final int cutAdd = R.id.cutAdd;
    public static final int cutDel = R.id.cutDel;
    public static final int bt_undo = R.id.bt_undo;
    public static final int progress_loading = R.id.progress_loading;
    public static final int crop = R.id.crop;
    public static final int info = R.id.info;
    public static final int bt_setting = R.id.bt_setting;
    public static final int settings = R.id.settings;
    public static final int previewContainer = R.id.previewContainer;
    public static final int blurSeekBar = R.id.blurSeekBar;
    public static final int cancelButton = R.id.cancelButton;
    public static final int saveButton = R.id.saveButton;
    public static final int nextButton = R.id.nextButton;
}
