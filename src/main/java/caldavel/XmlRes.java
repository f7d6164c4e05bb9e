/*
 * Exposes the preferences XML resource id from the app's R class.
 */
package caldavel;

import com.misaza.cupace.R;

public final class XmlRes {
    public static final int preferences = R.xml.preferences;
}
