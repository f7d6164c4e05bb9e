/*
 * Pages a ViewPager2 through fontPacks, one RaldaVioFragment per entry, each built from that entry
 * and given the same listener as its callback.
 */
package solleto

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.raldavio.RaldaVioFragment

class RaldaVioPagerAdapter(
    fa: FragmentActivity,
    private var listener: RaldaVioFragment.RaldaVioListener?,
    private var fontPacks: Array<out String?>
) : FragmentStateAdapter(
    fa
) {
    /**
     * A null entry or a null listener is passed through unchanged.
     */
    override fun createFragment(position: Int): Fragment {
        val fragment = RaldaVioFragment.newInstance(fontPacks.get(position))
        fragment.setCallback(listener)
        return fragment
    }

    override fun getItemCount(): Int {
        return fontPacks.size
    }
}
