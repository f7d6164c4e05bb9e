/*
 * Exercises the paste editor end to end under Robolectric with native graphics. start writes a
 * white 400x300 background and two saved face cuts, opens AlphaEditorActivity with options that
 * point at them, and waits until the editor view has decoded the background. Tests then tap tiles
 * and buttons, send synthetic one- and two-finger events and replay activity results, checking the
 * layer list, transforms, filters, undo, saving and the leave prompt. waitFor both sleeps and
 * advances the paused main looper, because loading and saving finish some time after the
 * triggering call.
 */
package com.misaza.lib.alphaeditor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Movie
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.image.ShadowMovie
import app.sticker.TextLayer
import app.sticker.Sticker
import com.misaza.cupace.R
import com.misaza.cupace.activity.PrePasteFaceActivity
import com.misaza.lib.alphaeditor.module.addtext.TextActivity
import com.misaza.lib.alphaeditor.module.editor.AlphaEditorActivity
import com.misaza.lib.alphaeditor.module.editor.AlphaEditorView
import com.misaza.lib.alphaeditor.module.success.SuccessActivity
import com.misaza.lib.cropperhub.CropperHubActivity
import com.xw.repo.BubbleSeekBar
import gifserver.GifServer
import manager.GiphyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Path
import java.time.Duration

/** The paste editor as a user works it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlphaEditorActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<AlphaEditorActivity>
    private lateinit var activity: AlphaEditorActivity
    private lateinit var view: AlphaEditorView
    /**
     * Folder for saved face cuts; start points mCutsDestPath at it. The panel shows an add tile at
     * position 0, then these files newest first, so two files give three items.
     */
    private val cuts = File(app.filesDir, "cuts")

    /**
     * Writes a solid w by h PNG into dir and returns the file; PNG is lossless, so the pixel
     * checks can compare exact colours.
     */
    private fun png(name: String, w: Int, h: Int, color: Int, dir: File = app.cacheDir): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(dir, name).also { f -> FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** A 400x300 white photo; two saved faces, the red 40x40 one the newer. */
    private fun start() {
        cuts.mkdirs()
        // The modification times set the panel order: new.png, the later file, comes at position 1
        // and old.png after it.
        png("old.png", 30, 30, Color.BLUE, cuts).setLastModified(1_000_000)
        png("new.png", 40, 40, Color.RED, cuts).setLastModified(2_000_000)
        val options = AlphaEditorOptions(app).apply {
            setSource(Uri.fromFile(png("bg.png", 400, 300, Color.WHITE)))
            mCutsDestPath = cuts
            mInterstitialUnitId = ""
            mRewardedStickerPackUnitId = ""
            mDisableTutorial = true
            mSaveImageToGallery = true
            mAppName = "Cupace"
        }
        val intent = Intent(app, AlphaEditorActivity::class.java).putExtra("options", options)
        controller = Robolectric.buildActivity(AlphaEditorActivity::class.java, intent).setup()
        activity = controller.get()
        view = activity.editorView
        // The background decode completes only after setup returns, so nothing may touch layers or
        // the background matrix before oriBitmap is set.
        waitFor { view.oriBitmap != null }
    }

    /**
     * Polls every 20 ms for up to 10 s of wall time. It sleeps to give background work time, then
     * idles 20 ms of looper time to run posted callbacks. The final assertTrue fails the test on a
     * timeout instead of letting it go on quietly.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(done())
    }

    private fun <T : View> find(id: Int): T = activity.findViewById(id)!!

    /**
     * Only bound rows have a view holder, so a position that is not yet laid out throws here; the
     * delete test waits for position 3 before it uses it.
     */
    private fun tile(position: Int): View =
        find<RecyclerView>(R.id.rv_cuts).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Position 1 is the newest saved face, the red 40x40 file, because position 0 opens the
     * cropper hub; the paste must add exactly one layer.
     */
    private fun pasteNewestFace(): Sticker {
        tile(1).performClick()
        waitFor { view.bitmapLayers.size == 1 }
        return view.bitmapLayers[0]
    }

    /** One event with a finger at each x, y pair; pointer actions act on the second finger. */
    private fun touch(action: Int, vararg xy: Float) {
        // Values come in x, y pairs, so n is the number of fingers; an odd trailing value is
        // dropped.
        val n = xy.size / 2
        val props = Array(n) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { i -> MotionEvent.PointerCoords().apply { x = xy[2 * i]; y = xy[2 * i + 1]; pressure = 1f; size = 1f } }
        val pointerAction = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
        // For the pointer actions, pointer index 1 is packed into the action bits (1 shl 8), so
        // the event names the second finger; ACTION_POINTER_DOWN, 5, becomes 0x105.
        val a = if (pointerAction) action or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) else action
        // Down time and event time are both 0, and the event goes straight to the editor view
        // without passing through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun center(s: Sticker): FloatArray = s.getCenterPoint().let { floatArrayOf(it.posX, it.posY) }

    /**
     * copyOf takes a snapshot, so a later transform cannot change an array already read. Indexes
     * follow Matrix order: 0 is scale x, 2 is translate x, 3 is skew y and 5 is translate y.
     */
    private fun values(s: Sticker): FloatArray = s.getMatrixValues(s.getMatrix()).copyOf()

    @Test
    fun backgroundFillsTheEditorAndTheCutsPanelPastesAddsAndDeletesFaces() {
        // An instance that is never created is incremented first. The log after start's own
        // increment still reads 1, so the count is kept per activity, not shared between
        // instances.
        Robolectric.buildActivity(AlphaEditorActivity::class.java).get().incrementInterstitialCount()
        start()
        activity.incrementInterstitialCount()
        assertEquals("Interstitial shown counter: 1", ShadowLog.getLogsForTag("BASE_ACTIVITY").last().msg)
        val bg = view.bgMatrixValue
        // The background is fitted with a single scale, bg[0]: either its 400 px width or its 300
        // px height must match the view to within a pixel.
        assertTrue(Math.abs(400 * bg[0] - view.width) < 1 || Math.abs(300 * bg[0] - view.height) < 1)
        assertEquals(View.VISIBLE, find<View>(R.id.layout_face_options).visibility)
        assertEquals(3, find<RecyclerView>(R.id.rv_cuts).adapter!!.itemCount)

        assertEquals(40, pasteNewestFace().getWidth())

        // Tile 0 opens the cropper hub for a result. Replying with a RESULT_IMAGE_FILE adds that
        // cut as a CUTS layer, and the file is also written into the cuts folder.
        tile(0).performClick()
        val hub = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CropperHubActivity::class.java.name, hub.component!!.className)
        val cut = png("cut.png", 20, 20, Color.GREEN, cuts)
        shadowOf(activity).receiveResult(hub, Activity.RESULT_OK, Intent().putExtra("RESULT_IMAGE_FILE", cut))
        waitFor { view.bitmapLayers.size == 2 }
        assertEquals(Sticker.StickerType.CUTS, view.bitmapLayers[1].getType())

        // After pause and resume the panel lists cut.png as well, giving four items.
        controller.pause().resume()
        assertEquals(4, find<RecyclerView>(R.id.rv_cuts).adapter!!.itemCount)
        waitFor { find<RecyclerView>(R.id.rv_cuts).findViewHolderForAdapterPosition(3) != null }
        // cut.png is now the newest and old.png the oldest, so old.png is at position 3. A long
        // press opens the delete dialog, and confirming it removes both the file and the tile.
        tile(3).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_dialog_delete)!!.performClick()
        assertFalse(File(cuts, "old.png").exists())
        assertEquals(3, find<RecyclerView>(R.id.rv_cuts).adapter!!.itemCount)
    }

    @Test
    fun optionsThatFailValidationCloseTheEditor() {
        // Built with no intent, so there is no options extra; create alone makes the editor
        // finish, and destroy tears it down.
        val editor = Robolectric.buildActivity(AlphaEditorActivity::class.java).create()
        assertTrue(editor.get().isFinishing)
        editor.destroy()
    }

    @Test
    @Config(shadows = [ShadowMovie::class])
    fun aStillGifLayerIsDrawn() {
        // One red 1x1 frame with no frame delay, so the movie's duration is 0.
        val gif = intArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0, 0, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B).map { it.toByte() }.toByteArray()
        val movie = Movie.decodeStream(ByteArrayInputStream(gif))
        // A zero duration is the case under test: the layer must still draw a frame rather than
        // nothing.
        assertEquals(0, movie.duration())
        val shown = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // The second bitmap is blank, so the red pixel can only come from the movie frame; with an
        // identity Matrix that frame lands on pixel 0,0.
        Sticker(movie, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), Matrix(), null).draw(Canvas(shown))
        assertEquals(Color.RED, shown.getPixel(0, 0))
    }

    @Test
    fun touchedLayerIsRotatedFlippedCopiedSentBackwardDeletedAndUndone() {
        start()
        val face = pasteNewestFace()
        val (cx, cy) = center(face).let { it[0] to it[1] }
        // Two fingers 20 px apart on a line through the face centre turn to lie at 45 degrees and
        // stay 20 px apart (7.071 is 10 divided by the square root of 2). The layer therefore
        // rotates 45 degrees at the same scale, so scale x and skew y both become cos 45, about
        // 0.707.
        touch(MotionEvent.ACTION_DOWN, cx - 10, cy)
        touch(MotionEvent.ACTION_POINTER_DOWN, cx - 10, cy, cx + 10, cy)
        touch(MotionEvent.ACTION_MOVE, cx - 7.071f, cy - 7.071f, cx + 7.071f, cy + 7.071f)
        touch(MotionEvent.ACTION_POINTER_UP, cx - 7.071f, cy - 7.071f, cx + 7.071f, cy + 7.071f)
        touch(MotionEvent.ACTION_UP, cx - 7.071f, cy - 7.071f)
        assertEquals(0.707f, values(face)[0], 0.01f)
        assertEquals(0.707f, values(face)[3], 0.01f)
        // A face layer is now touched: btn_edit, which shows for a text layer in the text test,
        // stays hidden, while the filter button shows.
        assertEquals(View.GONE, find<View>(R.id.btn_edit).visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.btn_filter).visibility)

        // Flipping negates skew y, from 0.707 to -0.707, so the rotated layer is mirrored.
        find<View>(R.id.btn_flip).performClick()
        assertEquals(-0.707f, values(face)[3], 0.01f)
        // The copy is added on top of the list, with its x translation 30 px to the right of the
        // original.
        find<View>(R.id.btn_copy).performClick()
        val copy = view.bitmapLayers[1]
        assertEquals(values(face)[2] + 30, values(copy)[2], 0.01f)
        assertEquals(View.VISIBLE, find<View>(R.id.btn_send_backward).visibility)
        // The copy is the touched layer. Sending it backward puts it under the face, and the
        // button then hides because nothing is below it.
        find<View>(R.id.btn_send_backward).performClick()
        assertEquals(listOf(copy, face), view.bitmapLayers)
        assertEquals(View.GONE, find<View>(R.id.btn_send_backward).visibility)
        // Delete removes the touched copy and hides itself; undo brings the copy back, and the
        // delete button shows again.
        find<View>(R.id.btn_delete).performClick()
        assertEquals(listOf(face), view.bitmapLayers)
        assertEquals(View.GONE, find<View>(R.id.btn_delete).visibility)
        find<View>(R.id.btn_undo).performClick()
        assertEquals(2, view.bitmapLayers.size)
        assertEquals(View.VISIBLE, find<View>(R.id.btn_delete).visibility)
    }

    @Test
    fun photoFromTheGalleryBecomesALayer() {
        start()
        find<View>(R.id.btn_photo).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The gallery pick uses request code 200. The reply's data URI is decoded into a PHOTO
        // layer whose pixels match the green file.
        assertEquals(200, pick.requestCode)
        val photo = Uri.fromFile(png("photo.png", 80, 60, Color.GREEN))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor { view.bitmapLayers.size == 1 }
        assertEquals(Sticker.StickerType.PHOTO, view.bitmapLayers[0].getType())
        assertEquals(Color.GREEN, view.bitmapLayers[0].getBitmap()!!.getPixel(5, 5))
    }

    @Test
    fun theFourSeekBarsAdjustTheTouchedPicture() {
        start()
        val face = pasteNewestFace()
        find<View>(R.id.btn_filter).performClick()
        // The bars get a width only after the filter panel is laid out, and the taps are placed by
        // that width, so the test waits for it.
        waitFor { find<View>(R.id.seek_hue).width > 0 }
        for (id in listOf(R.id.seek_brightness, R.id.seek_contrast, R.id.seek_saturation, R.id.seek_hue)) {
            val bar = find<BubbleSeekBar>(id)
            // A press and release at 80% of each bar's width moves it; afterwards brightness,
            // contrast, saturation and hue must all be above zero.
            val x = bar.width * 0.8f
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        }
        assertTrue(face.getBrightnessValue() > 0 && face.getContrast() > 0 && face.getSaturation() > 0 && face.getHue() > 0)
        val shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        // With the matrix reset, the 40x40 face is drawn at the canvas origin, so the centre pixel
        // shows the filtered colour, which must differ from plain red.
        face.getMatrix().reset()
        face.draw(Canvas(shown))
        assertTrue(shown.getPixel(20, 20) != Color.RED)
    }

    @Test
    @Config(shadows = [ShadowMovie::class])
    fun textEmojiAndGifButtonsOpenTheirPartsAndEachResultBecomesALayer() {
        val pictures = Robolectric.setupContentProvider(Pictures::class.java, "media")
        // AsyncTasks run inline on the calling thread, so their results are in place as soon as
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The GIF picker is pointed at a local server that serves the stub GIF folder, through the
        // base URL system property.
        val server = GifServer(Path.of("stubs/gifserver/gifs"), 0)
        System.setProperty(GiphyManager.BASE_URL_PROPERTY, server.start())
        try {
            start()
            find<View>(R.id.btn_text).performClick()
            val text = shadowOf(activity).nextStartedActivityForResult
            assertEquals(TextActivity::class.java.name, text.intent.component!!.className)
            val layer = TextLayer(activity, "@Pack 1/Bangers.ttf").apply { this.text = "Hi" }
            // The text result carries type 0 and the layer under tp. It becomes the top TEXT
            // layer, and btn_edit shows for it.
            shadowOf(activity).receiveResult(text.intent, Activity.RESULT_OK, Intent().putExtra("type", 0).putExtra("tp", layer))
            assertEquals(Sticker.StickerType.TEXT, view.bitmapLayers.last().getType())
            assertEquals(View.VISIBLE, find<View>(R.id.btn_edit).visibility)

            find<View>(R.id.btn_emoji).performClick()
            assertEquals(View.VISIBLE, find<View>(R.id.layout_emoji_options).visibility)
            // The emoji panel's first child is its GridView; clicking item 0 adds an EMOJI layer
            // on top.
            val grid = find<ViewGroup>(R.id.emoji_fragment_container).getChildAt(0) as GridView
            grid.performItemClick(grid, 0, 0)
            assertEquals(Sticker.StickerType.EMOJI, view.bitmapLayers.last().getType())

            find<View>(R.id.btn_gif).performClick()
            ShadowLooper.idleMainLooper()
            // The picker is a DialogFragment tagged gif_picker. Its list fills from the stub
            // server, so the test waits for the first row to be bound.
            val picker = (activity.supportFragmentManager.findFragmentByTag("gif_picker") as DialogFragment).requireView()
            val gifs = picker.findViewById<RecyclerView>(R.id.rv_gifs)!!
            waitFor { gifs.findViewHolderForAdapterPosition(0) != null }
            gifs.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // Once the GIF layer counts as animated there are three layers: text, emoji and GIF.
            waitFor { view.getAnimatedLayerCount() == 1 }
            assertEquals(3, view.bitmapLayers.size)
            // Robolectric draws no frames: draw the one the screen would show, as the GIF layer keeps it for the save.
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
            val gif = center(view.bitmapLayers.last())
            // The saved picture, sampled under the GIF layer's centre, must hold the given ARGB
            // value.
            assertEquals(0xFFDC2828.toInt(), save(pictures).second(gif[0], gif[1]))
        } finally {
            // finally stops the server and clears the property even when an assertion fails, so no
            // later test is pointed at a stopped server.
            server.stop()
            System.clearProperty(GiphyManager.BASE_URL_PROPERTY)
        }
    }

    /** Stands in for the media store: each inserted picture is a file under its relative path. */
    class Pictures : ContentProvider() {
        /**
         * Files kept in insertion order. insert returns the 1-based index as the row id, and
         * openFile subtracts one to map it back.
         */
        val files = ArrayList<File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // RELATIVE_PATH becomes a folder under filesDir, created on demand; if the value is
            // missing, File throws.
            val dir = File(context!!.filesDir, values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).apply { mkdirs() }
            // .png is always appended to DISPLAY_NAME, whatever MIME type was given.
            files.add(File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".png"))
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }
        /**
         * An id of 1 opens files[0]; an id that was never inserted throws an index error.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        /**
         * Only insert and openFile do any work; these return null or 0.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Saves through the dialog; returns the success screen's intent and the colour the saved picture has under a view point. */
    private fun save(pictures: Pictures): Pair<Intent, (Float, Float) -> Int> {
        find<View>(R.id.btn_save).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The save ends some time after the click, so the test waits for the next screen's start;
        // peek leaves it queued for the return value.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // single() fails unless exactly one picture was inserted.
        val picture = BitmapFactory.decodeFile(pictures.files.single().path)
        val bg = view.bgMatrixValue
        // A view point maps to a picture pixel by subtracting the translation bg[2] and bg[5],
        // then dividing by the one scale bg[0]. For example, with scale 0.5 and an x offset of 10,
        // view x 110 is pixel 200.
        return shadowOf(activity).nextStartedActivityForResult.intent to
            { x, y -> picture.getPixel(((x - bg[2]) / bg[0]).toInt(), ((y - bg[5]) / bg[0]).toInt()) }
    }

    @Test
    fun savedPictureHoldsTheMovedAndScaledLayerWhereItWasShown() {
        val pictures = Robolectric.setupContentProvider(Pictures::class.java, "media")
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        start()
        val face = pasteNewestFace()
        val (cx, cy) = center(face).let { it[0] to it[1] }
        // One finger drags the face by (40, 30), so its centre moves to cx + 40, cy + 30.
        touch(MotionEvent.ACTION_DOWN, cx, cy)
        touch(MotionEvent.ACTION_MOVE, cx + 40, cy + 30)
        touch(MotionEvent.ACTION_UP, cx + 40, cy + 30)
        // Two fingers at cx + 30 and cx + 50 are centred on the moved face and spread to cx + 20
        // and cx + 60. A gap of 20 px becomes 40, so the 40 px face grows to 80 px around the same
        // centre. Its edge is then 40 px out: 30 px out is still red, 45 px out is white, and the
        // old place is white.
        touch(MotionEvent.ACTION_DOWN, cx + 30, cy + 30)
        touch(MotionEvent.ACTION_POINTER_DOWN, cx + 30, cy + 30, cx + 50, cy + 30)
        touch(MotionEvent.ACTION_MOVE, cx + 20, cy + 30, cx + 60, cy + 30)
        touch(MotionEvent.ACTION_POINTER_UP, cx + 20, cy + 30, cx + 60, cy + 30)
        touch(MotionEvent.ACTION_UP, cx + 20, cy + 30)

        val (success, at) = save(pictures)
        assertEquals(SuccessActivity::class.java.name, success.component!!.className)
        assertTrue(success.getParcelableExtra<Uri>("file_uri").toString().startsWith("content://media/"))

        val saved = pictures.files.single()
        assertEquals(File(app.filesDir, "Pictures/Cupace"), saved.parentFile)
        // The saved picture keeps the 400 px background width, so it is written at the photo's
        // size rather than the view's.
        assertEquals(400, BitmapFactory.decodeFile(saved.path).width)
        assertEquals(Color.RED, at(cx + 40, cy + 30))
        assertEquals(Color.RED, at(cx + 40 + 30, cy + 30))
        assertEquals(Color.WHITE, at(cx + 40 + 45, cy + 30))
        assertEquals(Color.WHITE, at(cx - 10, cy - 15))
    }

    @Test
    fun sharedPhotoGoesThroughTheHubAndTheEditorAndTheHostGetsTheOutcome() {
        val shared = Uri.fromFile(png("shared.png", 100, 100, Color.WHITE))
        // A share intent with an image stream makes the host open the cropper hub at once.
        val share = Intent(app, PrePasteFaceActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, shared)
        val host = Robolectric.buildActivity(PrePasteFaceActivity::class.java, share).setup().get()
        val hub = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(CropperHubActivity::class.java.name, hub.component!!.className)
        val cut = png("cut.png", 50, 50, Color.RED)
        // The hub's cut becomes the editor's source URI in the options extra.
        shadowOf(host).receiveResult(hub, Activity.RESULT_OK, Intent().putExtra("RESULT_IMAGE_FILE", cut))
        val editor = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(AlphaEditorActivity::class.java.name, editor.component!!.className)
        assertEquals(Uri.fromFile(cut), editor.getParcelableExtra<AlphaEditorOptions>("options")!!.uri)
        // An editor result with code 100 and a file_uri makes the host finish and log a
        // pasteface_done event with status SUCCESS under the FA tag.
        shadowOf(host).receiveResult(editor, 100, Intent().putExtra("file_uri", Uri.parse("content://media/external/images/media/1")))
        assertTrue(host.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg.contains("pasteface_done") && it.msg.contains("status=SUCCESS") })
    }

    @Test
    fun leavingUnsavedAsksFirst() {
        start()
        pasteNewestFace()
        // With an unsaved layer, the first back press does not finish the editor; the leave prompt
        // is checked only after the second press.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        // Confirming, then idling, leaves the activity finishing with no layers left.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertTrue(view.bitmapLayers.isEmpty())
    }
}
