/*
 * Pages a ViewPager2 through stickerPacks, creating one StickerPackFragment per pack name and
 * handing it the shared fragmentListener as its callback.
 */
package solleto

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.raldavio.StickerPackFragment

class StickerPackPagerAdapter(
    fa: FragmentActivity,
    private var fragmentListener: StickerPackFragment.StickerPackCallback?,
    private var stickerPacks: Array<String>
) : FragmentStateAdapter(
    fa
) {
    /**
     * Each new instance is built from the pack name at that position and then gets the callback
     * set here.
     */
    override fun createFragment(position: Int): Fragment {
        val fragment =
            StickerPackFragment.newInstance(stickerPacks.get(position))
        fragment.callback = fragmentListener
        return fragment
    }

    /**
     * One page per array entry.
     */
    override fun getItemCount(): Int {
        return stickerPacks.size
    }
}
