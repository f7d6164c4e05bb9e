/*
 * Exposes two drawable resource ids from the app's R class.
 */
package caldavel;

import com.misaza.cupace.R;

public final class Drawables {
    public static final int img_ex_first = R.drawable.img_ex_first;
    public static final int img_ex_second = R.drawable.img_ex_second;
}
