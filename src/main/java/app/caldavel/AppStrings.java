/*
 * Gives code in app.caldavel short names for string resources of the app's R. Each constant equals
 * an entry whose name adds the caldavel_ prefix, so yes equals R.string.caldavel_yes.
 */
package app.caldavel;

import com.misaza.cupace.R;

/**
 * Holds only static int ids, so any code that uses these names reads text from the app's own
 * string resources.
 */
public final class AppStrings {
    public static final int out_memory_load = R.string.caldavel_out_memory_load;
    public static final int failed_load_image = R.string.caldavel_failed_load_image;
    public static final int guide_freehand_zoom = R.string.caldavel_guide_freehand_zoom;
    public static final int guide_free_input_cut = R.string.caldavel_guide_free_input_cut;
    public static final int guide_freehand_cut = R.string.caldavel_guide_freehand_cut;
    public static final int guide_free_input_fill = R.string.caldavel_guide_free_input_fill;
    public static final int guide_undo = R.string.caldavel_guide_undo;
    public static final int guide_clear = R.string.caldavel_guide_clear;
    public static final int exit_ask_question = R.string.caldavel_exit_ask_question;
    public static final int yes = R.string.caldavel_yes;
    public static final int NO = R.string.caldavel_no;
    public static final int info_undo_clear = R.string.caldavel_info_undo_clear;
    public static final int info_edit_control = R.string.caldavel_info_edit_control;
    public static final int info_detail_cut = R.string.caldavel_info_detail_cut;
    public static final int image_uri_missing = R.string.caldavel_image_uri_missing;
    public static final int cut = R.string.caldavel_cut;
    public static final int zoom = R.string.caldavel_zoom;
    public static final int outputFolder = R.string.caldavel_outputFolder;
    public static final int outputFileName = R.string.caldavel_outputFileName;
    public static final int errorLoadImage = R.string.caldavel_errorLoadImage;
    public static final int errorMagnifier = R.string.caldavel_errorMagnifier;
    public static final int savingMessage = R.string.caldavel_savingMessage;
    public static final int confirmCropMessage = R.string.caldavel_confirmCropMessage;
    public static final int confirmPositive = R.string.caldavel_confirmPositive;
    public static final int confirmNegative = R.string.caldavel_confirmNegative;
}
