package caldavel;

import com.misaza.cupace.R;

/** Passed to TapTarget.titleTextDimen, so it holds a dimen. */
public final class TargetColors {
    public static final int red = R.dimen.caldavel_guide_title_size;
}
