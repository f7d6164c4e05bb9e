/*
 * Exposes the app's white colour resource id to this package.
 */
package caldavel;

import com.misaza.cupace.R;

public final class Colors {
    public static final int white = R.color.caldavel_white;
}
