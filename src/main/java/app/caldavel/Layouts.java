/*
 * Maps blurDialog to the app's dialog_blur layout.
 */
package app.caldavel;

import com.misaza.cupace.R;

public final class Layouts {
    public static final int blurDialog = R.layout.dialog_blur;
}
