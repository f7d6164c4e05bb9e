/*
 * Exposes three layout resource ids from the app's R class, so code in this package can inflate
 * them.
 */
package caldavel;

import com.misaza.cupace.R;

public final class Layouts {
    public static final int activity_free_hand_image = R.layout.activity_free_hand_image;
    public static final int dialog_tutorial = R.layout.dialog_tutorial;
    public static final int activity_settings = R.layout.activity_settings;
}
