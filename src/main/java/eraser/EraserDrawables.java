package eraser;

import com.misaza.cupace.R;

/**
 * Tileable checkerboards shown behind the erased picture.
 */
public final class EraserDrawables {
    public static final int darkPattern = R.drawable.bgeraser_dark_pattern;
    public static final int lightPattern = R.drawable.bgeraser_light_pattern;
}
