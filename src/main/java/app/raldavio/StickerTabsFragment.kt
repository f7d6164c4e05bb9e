/*
 * Builds a tab strip and a ViewPager2 with one page per entry under assets/stickers. The entry
 * names go both to the tabs and to StickerPackPagerAdapter together with the callback given to
 * newInstance. TabLayoutMediator sets each tab's title from the same array, with "@" removed.
 */
package app.raldavio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.StickerTabsBinding
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.io.IOException
import solleto.StickerPackPagerAdapter

class StickerTabsFragment : androidx.fragment.app.Fragment() {

    private lateinit var binding: StickerTabsBinding
    /**
     * Assigned by newInstance rather than stored in arguments, and passed unchanged to the pager
     * adapter.
     */
    var itemClickListener: StickerPackFragment.StickerPackCallback? = null
    lateinit var adapter: StickerPackPagerAdapter

    companion object Factory {

        fun newInstance(
            onStickerPackItemClickListener: StickerPackFragment.StickerPackCallback
        ): StickerTabsFragment {
            val fragment = StickerTabsFragment()
            fragment.itemClickListener = onStickerPackItemClickListener
            return fragment
        }
    }

    /**
     * A null listing or an IOException leaves no tabs and an empty adapter.
     */
    private fun loadStickers() {
        val stickerDir = "stickers"
        val files = try {
            requireActivity().assets.list(stickerDir) ?: emptyArray()
        } catch (e: IOException) {
            emptyArray<String>()
        }
        for (file in files) {
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(file))
        }

        adapter = StickerPackPagerAdapter(
            requireActivity(),
            itemClickListener,
            files
        )

        binding.viewPager.adapter = adapter

        binding.viewPager.offscreenPageLimit = 1

        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            applyTabTitle(files, tab, position)
        }.attach()

        // Exactly two packs share the width in fixed mode, and any other count scrolls.
        binding.tabLayout.tabMode = if (binding.tabLayout.tabCount == 2)  TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
    }

    private fun applyTabTitle(files : Array<String>, tab: TabLayout.Tab, position: Int) {
        tab.setText(files[position].replace("@",""))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: android.os.Bundle?): View? {

        binding = StickerTabsBinding.inflate(inflater, container, false)

        loadStickers()

        return binding.root
    }

}
