package com.misaza.lib.gifpicker

import android.graphics.Movie
import android.os.Looper.getMainLooper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.image.GifHelper
import app.image.ShadowMovie
import com.misaza.cupace.R
import com.misaza.lib.gifpicker.ui.gif_picker.GifPickerViewModel
import com.misaza.lib.gifpicker.ui.gif_picker.UiState
import gifserver.GifServer
import manager.GiphyManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Path
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMovie::class])
class GifPickerTest {
    private val server = GifServer(Path.of("stubs/gifserver/gifs"), 0)
    private val baseUrl = server.start()
    private var picked: Pair<Movie?, File>? = null

    @After
    fun stop() {
        server.stop()
        System.clearProperty(GiphyManager.BASE_URL_PROPERTY)
    }

    private fun openPicker(base: String = baseUrl): View {
        System.setProperty(GiphyManager.BASE_URL_PROPERTY, base)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        GifHelper.showGifPicker(activity, activity.supportFragmentManager) { movie, file -> picked = movie to file }
        shadowOf(getMainLooper()).idle() // the list now holds nothing (loading) or the search results
        return (activity.supportFragmentManager.findFragmentByTag("gif_picker") as DialogFragment).requireView()
    }

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun searchesPagesAndHandsThePickedGifToTheCaller() {
        val view = openPicker()
        val list = view.find<RecyclerView>(R.id.rv_gifs)
        waitFor { list.adapter!!.itemCount == 8 }
        view.find<SearchView>(R.id.search_gif).setQuery("colour", true)
        shadowOf(getMainLooper()).idle() // the list now holds nothing (loading) or the search results
        waitFor { list.adapter!!.itemCount == 8 }
        list.scrollBy(0, 10_000)
        waitFor { list.adapter!!.itemCount == 12 }
        list.scrollBy(0, 10_000)
        waitFor { list.findViewHolderForAdapterPosition(11) != null }
        list.findViewHolderForAdapterPosition(11)!!.itemView.performClick()
        waitFor { picked != null }
        assertEquals(48, picked!!.first!!.width())
        assertEquals(900, picked!!.first!!.duration())
        assertArrayEquals(File("stubs/gifserver/gifs/grey.gif").readBytes(), picked!!.second.readBytes())
    }

    @Test
    fun aNewQueryReplacesALoadStillRunningAndTrendingPagesOn() {
        System.setProperty(GiphyManager.BASE_URL_PROPERTY, baseUrl)
        val searched = GifPickerViewModel() // trending is loading
        searched.updateQuery("red")
        waitFor { searched.state.value is UiState.Success }
        assertEquals(listOf("red"), searched.gifs.map { it.id })

        val trending = GifPickerViewModel()
        waitFor { trending.state.value is UiState.Success }
        trending.updatePage(1)
        waitFor { trending.state.value is UiState.Success }
        assertEquals(12, trending.gifs.map { it.id }.distinct().size)
        assertEquals(12, trending.gifs.size)
    }

    @Test
    fun showsTheEmptyStateForASearchWithNoResults() {
        val view = openPicker()
        waitFor { view.find<RecyclerView>(R.id.rv_gifs).adapter!!.itemCount == 8 }
        view.find<SearchView>(R.id.search_gif).setQuery("no such gif", true)
        waitFor { view.find<View>(R.id.text_gif_empty).visibility == View.VISIBLE }
        assertEquals(0, view.find<RecyclerView>(R.id.rv_gifs).adapter!!.itemCount)
    }

    @Test
    fun showsTheErrorStateWhenTheServerAnswersAnError() {
        val view = openPicker(baseUrl + "missing/")
        waitFor { view.find<View>(R.id.text_gif_error).visibility == View.VISIBLE }
    }
}
