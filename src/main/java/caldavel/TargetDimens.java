package caldavel;

import com.misaza.cupace.R;

/** Passed to TapTarget.titleTextDimen, so it holds a dimen. */
public final class TargetDimens {
    public static final int guideTitleSize = R.dimen.caldavel_guide_title_size;
}
