/*
 * Robolectric UI tests for the editor's sticker panel. Each test starts AlphaEditorActivity on a
 * generated PNG, opens the sticker panel on one pack's tab, then taps stickers or the unlock
 * button. Time passes by idling the main looper, and a polling helper waits for work done off the
 * main thread. Results are read from the editor's layers, the lock overlay and toasts. Rewarded
 * ads are faked through MobileAds.testFill, which is reset after every test so that a test setting
 * no fill gets no ad.
 */
package app.raldavio

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.tabs.TabLayout
import com.misaza.cupace.R
import com.misaza.lib.alphaeditor.AlphaEditorOptions
import com.misaza.lib.alphaeditor.module.editor.AlphaEditorActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The editor's sticker panel as a user works it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAssetFolders::class])
class StickerPanelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * This advances the main looper's clock by ms, 100 by default, and runs whatever falls due.
     * Delays and timeouts in the editor therefore pass without real waiting.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * This polls for up to 10 seconds of wall-clock time, each round sleeping 20 ms and idling 20
     * ms of looper time. On timeout it returns quietly, and the caller's own assertions report the
     * failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(20)
        }
    }

    /** Starts the editor on a blank photo, opens its sticker panel on the pack at [tab] and returns that pack's page. */
    private fun open(tab: Int): Pair<AlphaEditorActivity, View> {
        val bg = File(app.cacheDir, "bg.png")
        // A blank 40x30 ARGB bitmap is saved as PNG to serve as the editor's source photo.
        FileOutputStream(bg).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val options = AlphaEditorOptions(app).apply {
            setSource(Uri.fromFile(bg))
            mCutsDestPath = File(app.filesDir, "cuts")
            mInterstitialUnitId = ""
            mRewardedStickerPackUnitId = "rewarded-sticker"
            mDisableTutorial = true
        }
        val intent = Intent(app, AlphaEditorActivity::class.java).putExtra("options", options)
        val editor = Robolectric.buildActivity(AlphaEditorActivity::class.java, intent).setup().get()
        // This waits until the editor view holds its source bitmap, so the panel opens on a loaded
        // editor.
        waitFor { editor.editorView.oriBitmap != null }
        editor.requireViewById<View>(R.id.btn_sticker).performClick()
        idle()
        editor.requireViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.select()
        idle()
        // Pages are found by the tag "f" plus their position, for example "f1" for the second
        // pack. The !! fails the test if that page was never created.
        return editor to editor.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView()
    }

    private fun tapSticker(page: View, position: Int) =
        page.requireViewById<RecyclerView>(R.id.stickerRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /** The colour at the middle of each layer the editor holds, once [n] are there. */
    private fun layers(editor: AlphaEditorActivity, n: Int): List<Int> {
        waitFor { editor.editorView.bitmapLayers.size >= n }
        // The centre pixel of each layer bitmap is sampled. A layer without a bitmap fails the
        // test through !!.
        return editor.editorView.bitmapLayers.map { it.getBitmap()!!.run { getPixel(width / 2, height / 2) } }
    }

    @After
    fun noFill() {
        // testFill is global, so a fake fill left behind would make ads load in later tests.
        MobileAds.testFill = null
    }

    @Test
    fun aStickerOrFontPageMadeWithNoPackNameResumesEmpty() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Both fragments are made without a pack name and added with no container view. Each must
        // still reach the resumed state.
        for (page in listOf(StickerPackFragment(), RaldaVioFragment.newInstance(null))) {
            host.supportFragmentManager.beginTransaction().add(page, null).commitNow()
            assertTrue(page.isResumed)
        }
    }

    @Test
    fun showsATabPerPackAndATappedStickerBecomesALayer() {
        val (editor, page) = open(0)
        val tabs = editor.requireViewById<TabLayout>(R.id.tab_layout)
        // Two packs are expected, in this order. Index 1 is the locked pack used by the tests
        // below.
        assertEquals(listOf("Basic", "Shapes"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(3, page.requireViewById<RecyclerView>(R.id.stickerRecyclerView).adapter!!.itemCount)
        tapSticker(page, 0)
        // One tap adds exactly one layer, and its centre colour must match the first sticker of
        // the first pack.
        assertEquals(listOf(0xFF1E88E5.toInt()), layers(editor, 1))
    }

    @Test
    fun lockedPackRefusesStickersAndStaysLockedWhenNoAdFills() {
        val (editor, page) = open(1)
        // This first tap on the locked pack must not place a sticker. The empty layer list at the
        // end covers it together with the second tap.
        tapSticker(page, 0)
        page.requireViewById<Button>(R.id.unlockBtn).performClick()
        // Six seconds of looper time, with no fill set, is enough for the failed rewarded load to
        // be reported by a toast.
        idle(6000)
        assertEquals(editor.getString(R.string.rewarded_ad_failed_to_load), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, page.requireViewById<View>(R.id.lockContainer).visibility)
        tapSticker(page, 0)
        // After the second tap the options layout is still visible and there are no layers, so
        // neither tap placed a sticker.
        assertEquals(View.VISIBLE, editor.requireViewById<View>(R.id.layout_sticker_options).visibility)
        assertEquals(emptyList<Int>(), layers(editor, 0))
    }

    @Test
    fun rewardUnlocksThePackAcrossARestartUntilItsHoursRunOut() {
        // The fake rewarded ad reports an earned reward the moment it is shown, with an empty
        // RewardItem.
        MobileAds.testFill = MobileAds.Fill { _, _ ->
            object : RewardedAd() {
                override fun getFullScreenContentCallback(): FullScreenContentCallback? = null
                override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {}
                override fun show(activity: android.app.Activity, listener: OnUserEarnedRewardListener) =
                    listener.onUserEarnedReward(object : RewardItem {})
            }
        }
        // The pack is unlocked in one editor, and a second editor is opened on the same pack. The
        // lock must be gone there, so the unlock outlives the activity that earned it.
        open(1).second.requireViewById<Button>(R.id.unlockBtn).performClick()
        idle(1000)

        val (editor, page) = open(1)
        assertEquals(View.GONE, page.requireViewById<View>(R.id.lockContainer).visibility)
        tapSticker(page, 0)
        assertEquals(listOf(0xFFFB8C00.toInt()), layers(editor, 1))

        // Looper time moves past unlockDuration, converted from hours to milliseconds, plus one
        // second. The page that is already open must lock again without being recreated.
        idle(Duration.ofHours(editor.unlockDuration).toMillis() + 1000)
        assertEquals(View.VISIBLE, page.requireViewById<View>(R.id.lockContainer).visibility)
        editor.requireViewById<View>(R.id.btn_sticker).performClick()
        // After the panel is reopened, tapping another sticker adds nothing. The layer count stays
        // at the 1 placed before the unlock ran out.
        tapSticker(page, 1)
        assertEquals(View.VISIBLE, editor.requireViewById<View>(R.id.layout_sticker_options).visibility)
        assertEquals(1, editor.editorView.bitmapLayers.size)
    }
}
