/*
 * Inflates the sticker picker's tab strip and pager and keeps both views. The one-argument inflate
 * calls the three-argument form with no parent, so the root's layout_ attributes are dropped in
 * that case.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.misaza.cupace.R;

/** View binding of layout sticker_tabs, written by hand. */
public final class StickerTabsBinding {
    private final View rootView;
    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;

    private StickerTabsBinding(View rootView) {
        this.rootView = rootView;
        // Null if the layout lacks the id; nothing checks for it.
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);
    }

    public View getRoot() {
        return rootView;
    }

    public static StickerTabsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attach false, so the returned root is the layout's own root. When
     * asked, it is added to parent afterwards, and then parent must not be null.
     */
    public static StickerTabsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sticker_tabs, parent, false);
        if (attachToParent) parent.addView(root);
        return new StickerTabsBinding(root);
    }
}
