package com.misaza.lib.emojicon

import android.os.Bundle
import android.widget.GridView
import androidx.fragment.app.FragmentActivity
import emoji.Emojicon
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The emoji grid in a host that listens as the paste editor does. */
@RunWith(RobolectricTestRunner::class)
class EmojiconGridFragmentTest {

    class Host : FragmentActivity(), EmojiconGridFragment.EmojiconListener {
        val clicked = mutableListOf<String>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            supportFragmentManager.beginTransaction().add(android.R.id.content, EmojiconGridFragment()).commitNow()
        }

        override fun onEmojiconClicked(emojicon: Emojicon) {
            clicked.add(emojicon.emoji)
        }
    }

    @Test
    fun tappingAnEmojiHandsItToTheHost() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val grid = host.supportFragmentManager.fragments[0].requireView() as GridView
        assertEquals(16, grid.adapter.count)
        grid.performItemClick(grid.adapter.getView(2, null, grid), 2, 2)
        assertEquals(listOf("\uD83D\uDE0D"), host.clicked)
    }
}
