/*
 * Maps progressDialogTheme to the app's CaldaVelProgressDialog style.
 */
package app.caldavel;

import com.misaza.cupace.R;

public final class Styles {
    public static final int progressDialogTheme = R.style.CaldaVelProgressDialog;
}
