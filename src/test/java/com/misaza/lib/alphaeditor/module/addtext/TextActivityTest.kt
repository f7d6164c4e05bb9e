/*
 * Drives the text screen under Robolectric as a user would. Each test builds the screen from an
 * intent that carries a mode, an optional existing text layer and an optional background photo. It
 * then types, picks fonts and colours through the real views and reads back the TextLayer the
 * screen returns as its result. Helpers open a font-pack tab and return its fragment page, click a
 * font row, run a colour dialog and return the chosen colour, and press the add button to unpack
 * the result. The rewarded-ad tests share state through MobileAds.testFill and the
 * unlockedFontPacks preference, so the After hook clears the fill after every test.
 */
package com.misaza.lib.alphaeditor.module.addtext

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import app.helpers.Prefs
import app.raldavio.ShadowAssetFolders
import app.sticker.TextLayer
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.tabs.TabLayout
import com.misaza.lib.alphaeditor.R
import com.rarepebble.colorpicker.ColorPickerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The text screen, started by its intent and extras as the paste editor starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAssetFolders::class])
class TextActivityTest {
    /**
     * Application context used for the intents, the cache folder, string lookups and the
     * preference store.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun noFill() {
        // With no fill set, no ad is available; the first part of the lock test relies on this to
        // get the "ad not loaded" toast. Without this reset, an ad set by one test would leak into
        // the next.
        MobileAds.testFill = null
    }

    /**
     * Type 0 adds a new layer and type 1 edits the given layer; the screen echoes the type back in
     * its result. setup() runs the activity to resumed, and idling the main looper lets posted
     * work such as the tab pages finish before a test looks at them.
     */
    private fun launch(type: Int = 0, layer: TextLayer? = null, photo: Uri? = null): ActivityController<TextActivity> {
        val intent = Intent(app, TextActivity::class.java).putExtra("type", type).putExtra("tp", layer).putExtra("imageURI", photo)
            .putExtra("INTENT_FONT_PACK_REWARDED_ADMOB_ID", "rewarded-font-pack")
        return Robolectric.buildActivity(TextActivity::class.java, intent).setup().also { ShadowLooper.idleMainLooper() }
    }

    /**
     * These three helpers are findViewById with !!, so a missing id fails the test at once instead
     * of returning null.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!

    /** Opens the font-pack tab at position, as a user taps it, and gives its page. */
    private fun page(activity: TextActivity, position: Int): View {
        // Selecting the tab and then idling lets the pager create that page; its fragment is found
        // under the tag "f" followed by the position.
        activity.v<TabLayout>(R.id.tl_fonts).getTabAt(position)!!.select()
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    /**
     * Builds the row's view from the adapter because the list may not have laid out any children
     * yet. performItemClick returns whether an item-click listener took the click, and the lock
     * tests expect false while a pack is locked.
     */
    private fun pickFont(activity: TextActivity, pack: Int, row: Int): Boolean {
        val list = page(activity, pack).v<ListView>(R.id.listView)
        return list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
    }

    /**
     * Presses add, requires RESULT_OK, and returns the layer parcelled under "tp", the same key
     * launch uses to send one in.
     */
    private fun done(activity: TextActivity): TextLayer {
        activity.v<View>(R.id.buttonAdd).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getParcelableExtra("tp")!!
    }

    /**
     * Reads the private field by reflection, since the test needs the stored value: 4 after the
     * right-align button and 3 after the centre button.
     */
    private fun alignment(layer: TextLayer) =
        TextLayer::class.java.getDeclaredField("alignment").apply { isAccessible = true }.getInt(layer)

    /**
     * Opens the dialog from the given button and lets pick act on the dialog and its picker. It
     * confirms with OK and returns the picker's colour, which the layer should then carry.
     */
    private fun colourDialog(activity: TextActivity, button: Int, pick: (Dialog, ColorPickerView) -> Unit): Int {
        activity.v<View>(button).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        val picker = dialog.v<ColorPickerView>(R.id.colorPicker)
        pick(dialog, picker)
        dialog.v<View>(R.id.dialog_ic_ok_btn).performClick()
        return picker.color
    }

    @Test
    fun typesStylesAndReturnsTheTextLayerThenEditsIt() {
        val photo = File(app.cacheDir, "photo.png")
        // Writes a 60x40 PNG to the cache folder to serve as the background photo.
        FileOutputStream(photo).use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = launch(photo = Uri.fromFile(photo)).get()
        val background = activity.v<ImageView>(R.id.iv_background)
        // The background is loaded asynchronously, so this polls for up to 10 s, idling the main
        // looper every 20 ms until the drawable appears.
        val end = System.nanoTime() + 10_000_000_000
        while (background.drawable == null && System.nanoTime() < end) ShadowLooper.idleMainLooper().also { Thread.sleep(20) }
        assertNotNull(background.drawable)
        val preview = activity.v<ImageView>(R.id.iv_preview)
        // The preview is redrawn on each text change. "Hello" on a second line is wider than "Hi",
        // so the rendered bitmap must widen.
        activity.v<EditText>(R.id.et_text).setText("Hi")
        val shortWidth = (preview.drawable as BitmapDrawable).bitmap.width
        activity.v<EditText>(R.id.et_text).setText("Hi\nHello")
        assertTrue((preview.drawable as BitmapDrawable).bitmap.width > shortWidth)

        // There are two font packs, so there are two tabs, titled after the packs.
        assertEquals(listOf("Pack 1", "Pack 2"), activity.v<TabLayout>(R.id.tl_fonts)
            .let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } })
        // Row 1 of the first pack; the result at the end stores it as the pack name with an @
        // prefix, a slash and the font's file name.
        assertTrue(pickFont(activity, 0, 1))
        // A touch at the picker's horizontal middle, three quarters down, must give HSV (180, 1,
        // 0.5), as checked below.
        val textColour = colourDialog(activity, R.id.floatBtn_fontColor) { _, picker ->
            picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.width / 2f, picker.height * 0.75f, 0))
        }
        // The outline colour is whatever the dialog_ic_rn_btn button leaves in the picker; the
        // test only checks that the layer carries the same value.
        val outlineColour = colourDialog(activity, R.id.floatBtn_strokeColor) { dialog, _ ->
            dialog.v<View>(R.id.dialog_ic_rn_btn).performClick()
        }
        // Stroke width is the seek bar's progress unchanged: 8 in gives strokeWidth 8 out.
        activity.v<SeekBar>(R.id.sb_stroke_width).progress = 8
        activity.v<View>(R.id.floatBtn_textAlign_right).performClick()

        val layer = done(activity)
        assertEquals(0, shadowOf(activity).resultIntent.getIntExtra("type", -1))
        assertEquals("Hi\nHello", layer.text)
        assertEquals("@Pack 1/DejaVuSansMono-Oblique.ttf", layer.fontPath)
        assertEquals(Color.HSVToColor(floatArrayOf(180f, 1f, 0.5f)), textColour)
        assertEquals(textColour, layer.textColor)
        assertEquals(outlineColour, layer.strokeColor)
        assertEquals(8, layer.strokeWidth)
        assertEquals(4, alignment(layer))

        // Reopening in edit mode with the returned layer must restore its text and stroke width
        // into the controls.
        val edit = launch(1, layer).get()
        assertEquals("Hi\nHello", edit.v<EditText>(R.id.et_text).text.toString())
        assertEquals(8, edit.v<SeekBar>(R.id.sb_stroke_width).progress)
        edit.v<EditText>(R.id.et_text).setText("Bye")
        edit.v<View>(R.id.floatBtn_textAlign_center).performClick()
        // Edit mode answers with type 1 and keeps the font that was not touched. Only the text and
        // the alignment change, to centre, stored as 3.
        val replacement = done(edit)
        assertEquals(1, shadowOf(edit).resultIntent.getIntExtra("type", -1))
        assertEquals("Bye", replacement.text)
        assertEquals("@Pack 1/DejaVuSansMono-Oblique.ttf", replacement.fontPath)
        assertEquals(3, alignment(replacement))
    }

    @Test
    fun refusesAnEmptyText() {
        val activity = launch().get()
        // With no text, add shows the please-enter-text toast and the screen stays open.
        activity.v<View>(R.id.buttonAdd).performClick()
        assertEquals(app.getString(R.string.please_enter_text), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aLockedPackOpensOnlyAfterARewardedAdAndLocksAgainWhenTheHoursRunOut() {
        var activity = launch().get()
        // The second pack starts locked: its lock view shows and picking a font from it is
        // refused.
        val lock = page(activity, 1).v<View>(R.id.lockView_font)
        assertEquals(View.VISIBLE, lock.visibility)
        assertFalse(pickFont(activity, 1, 0))
        page(activity, 1).v<View>(R.id.lockButton_font).performClick()
        // With no ad fill, six seconds of looper time let the screen stop waiting for an ad and
        // show the "not loaded yet" toast, and the lock stays.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.ad_not_loaded_yet), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, lock.visibility)

        // Every ad request now yields a WatchedAd, which grants the reward as soon as it is shown.
        MobileAds.testFill = MobileAds.Fill { _, _ -> WatchedAd() }
        activity = launch().get()
        page(activity, 1).v<View>(R.id.lockButton_font).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, page(activity, 1).v<View>(R.id.lockView_font).visibility)
        // A countdown starting at 23:59 shows that a 24-hour unlock has just begun.
        assertTrue(page(activity, 1).v<TextView>(R.id.countdownText_font).text.startsWith("Unlocked for 23:59:"))
        assertTrue(pickFont(activity, 1, 0))

        MobileAds.testFill = null
        // A fresh launch with no ad fill still finds the pack open, so the unlock outlives the
        // screen.
        activity = launch().get()
        assertEquals(View.GONE, page(activity, 1).v<View>(R.id.lockView_font).visibility)
        assertTrue(pickFont(activity, 1, 0))
        // Moving the clock 24 hours ahead and idling lets the countdown expire, so the pack locks
        // again on the same screen.
        ShadowSystemClock.advanceBy(Duration.ofHours(24))
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, page(activity, 1).v<View>(R.id.lockView_font).visibility)
        assertFalse(pickFont(activity, 1, 0))
    }

    @Test
    fun anUnlockThatHasRunOutIsLockedAndForgotten() {
        // Stores an unlock that started 25 hours ago and lasts 24, so it ran out an hour ago. The
        // pack name carries the @ prefix as font paths do.
        val hour = 3_600_000L
        val json = """{"unlockedFontPacks":[{"name":"@Pack 2","unlockedTime":${System.currentTimeMillis() - 25 * hour},"unlockedDuration":${24 * hour}}]}"""
        Prefs.putPreference(app, "unlockedFontPacks", json)
        val activity = launch().get()
        assertEquals(View.VISIBLE, page(activity, 1).v<View>(R.id.lockView_font).visibility)
        // On launch the expired unlock both relocks the pack and is removed from the stored JSON.
        assertFalse(Prefs.getPreference(app, "unlockedFontPacks", "").toString().contains("@Pack 2"))
    }

    /** A rewarded ad that the user watches to the end. */
    private class WatchedAd : RewardedAd() {
        /**
         * The callback has to be stored because show calls it.
         */
        private var callback: FullScreenContentCallback? = null
        override fun getFullScreenContentCallback() = callback
        override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
            this.callback = callback
        }

        override fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
            // The reward comes before the dismissal, so the screen sees the reward earned by the
            // time it handles the ad closing.
            listener.onUserEarnedReward(object : RewardItem {})
            callback?.onAdDismissedFullScreenContent()
        }
    }
}
