/*
 * Holds the style resource id used as the theme of progress dialogs.
 */
package core;

import com.misaza.cupace.R;

/**
 * Dialog themes.
 */
public final class DialogStyles {
    public static final int progressTheme = R.style.BgEraserProgressTheme;
}
