/*
 * Holds the editor's canvas: a background bitmap scaled to fit and centred, with an ordered list
 * of Sticker layers drawn over it, the last on top. Each add method wraps the new content in a
 * Sticker, scales and centres it on the shown background and selects it. The selection edits first
 * push a snapshot onto a bounded undo stack. A touch picks a layer, and its matrix is recomputed
 * on each move from the matrix captured when the gesture began. An EditorListener supplies the
 * target size and hears about layer and button changes. Saved state keeps the layer descriptions
 * and the background mapping, and a restore reloads the layers' content on a separate thread.
 */
package com.misaza.lib.alphaeditor.module.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Movie
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.helpers.CrashHandler
import app.sticker.FloatPoint
import app.sticker.Sticker
import app.sticker.TextLayer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions
import com.misaza.lib.alphaeditor.AlphaEditorOptions
import com.misaza.lib.alphaeditor.R
import com.misaza.lib.alphaeditor.StringRes
import emoji.Emojicon
import java.io.File
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Shows the background fitted to the view with the layers over it. A touch selects the top layer
 * under the finger; one finger moves it, two fingers or its corner handle scale and rotate it.
 * Layer positions are in view pixels; bgMatrixValue maps them onto the background when saving.
 */
class AlphaEditorView(context: Context, options: AlphaEditorOptions) : View(context) {
    /**
     * The hosting screen implements this: onLayersChanged after the selection or the layers
     * change, onButtonStateChanged with the keys "all", "edit", "filter" and "sendBackward", and
     * getTargetSize to bound photo decoding.
     */
    interface EditorListener {
        fun onLayersChanged()
        fun onButtonStateChanged(button: String, enabled: Boolean)
        fun getTargetSize(): FloatPoint
    }

    enum class ClickSource { BUTTON_CLICK }

    /**
     * Null until setImageBitmap is called; until then the width and height getters give 0.
     */
    var oriBitmap: Bitmap? = null
        private set
    val oriBitmapWidth: Int get() = oriBitmap?.width ?: 0
    val oriBitmapHeight: Int get() = oriBitmap?.height ?: 0
    /**
     * Index 0 is drawn first and lies at the bottom, and hit-testing takes the last match, so the
     * top layer wins. undo replaces this list object, so a reference taken earlier goes stale.
     */
    var bitmapLayers = ArrayList<Sticker>()
        private set

    /** The background's matrix: [0] its scale, [2] and [5] its offset in the view. */
    val bgMatrixValue = FloatArray(9)
    /**
     * The selected layer. When it is null the selection edits return early and adjust only
     * redraws.
     */
    private var touched: Sticker? = null
    val lastTouchedBitmap: Sticker? get() = touched

    /** Never set: this editor does not save GIFs. */
    val onSaveGIFListener: Any? = null

    private var listener: EditorListener? = null
    private val bgMatrix = Matrix()
    private val bgPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3f
    }
    /**
     * Drawn at the selected layer's corner; its intrinsic width is also the radius within which a
     * touch grabs it.
     */
    private val handle = ContextCompat.getDrawable(context, R.drawable.ic_layer_handle)!!
    /**
     * Moves Glide callbacks and the restore thread's results onto the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Each entry: copies of the layers and the index of the touched one. */
    private val undoStack = ArrayList<Pair<ArrayList<Sticker>, Int>>()

    /**
     * One of the NONE, DRAG, PINCH or HANDLE codes; set on down events and cleared on up or
     * cancel.
     */
    private var gesture = NONE
    /**
     * Whether the current gesture has changed the layer yet; the first real move takes the undo
     * snapshot, so a plain tap adds none.
     */
    private var moved = false
    /**
     * The layer's matrix when the gesture began. Each move recomputes from it instead of adding
     * deltas, so rounding errors do not build up.
     */
    private val startMatrix = Matrix()
    private var downX = 0f
    private var downY = 0f
    /**
     * Pivot for scaling and rotation: the layer's centre for a handle drag, the midpoint of the
     * two fingers for a pinch.
     */
    private var pivotX = 0f
    private var pivotY = 0f
    /**
     * Starting distance from the pivot (handle) or between the fingers (pinch); the current
     * distance divided by it gives the scale factor.
     */
    private var startDist = 1f
    private var startAngle = 0f
    /**
     * A one-finger drag starts only after moving this far, so a tap that selects a layer does not
     * nudge it.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setListener(listener: EditorListener) {
        this.listener = listener
    }

    /**
     * Fits at once; if the view has no size yet, fitBackground waits for onSizeChanged.
     */
    fun setImageBitmap(bitmap: Bitmap) {
        oriBitmap = bitmap
        fitBackground()
        updateButtons()
        invalidate()
    }

    /**
     * The common end of add, delete, duplicate and undo, so button states and the listener are
     * refreshed here.
     */
    fun setLastTouchedBitmap(s: Sticker?) {
        touched = s
        updateButtons()
        listener?.onLayersChanged()
        invalidate()
    }

    /**
     * The layer gets a mutable ARGB_8888 copy, so it does not share the caller's bitmap.
     */
    fun addStickerLayer(bitmap: Bitmap, url: String) = addLayer(Sticker(url, copyOf(bitmap), Matrix()))

    fun addPhotoLayer(bitmap: Bitmap, file: File?) =
        addLayer(Sticker(file ?: File(""), copyOf(bitmap), Matrix(), Sticker.StickerType.PHOTO))

    fun addEmojiLayer(emojicon: Emojicon) = addLayer(Sticker(emojicon.emoji))

    /**
     * The layer's bitmap starts as a blank frame of the movie's size; onDraw keeps redrawing while
     * any GIF layer exists.
     */
    fun addGifLayer(file: File, movie: Movie) = addLayer(
        Sticker(movie, Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888), Matrix(), file)
    )

    /**
     * Uses the bitmap as it is, without the copy the other add methods make.
     */
    fun addLoadedBitmapLayer(file: File, bitmap: Bitmap, type: Sticker.StickerType) =
        addLayer(Sticker(file, bitmap, Matrix(), type))

    /** Glide delivers on its own thread, so the layer is added on the main thread. */
    fun addBitmapLayerFromPath(path: String, bitmap: Bitmap?) {
        // A null result from Glide adds nothing.
        if (bitmap == null) return
        // The copy is made on the calling thread, before the post.
        val copy = copyOf(bitmap)
        mainHandler.post { addLayer(Sticker(File(path), copy, Matrix(), Sticker.StickerType.CUTS)) }
    }

    /** A photo is decoded to the target size, a cut at its own size. */
    fun addPathAsLayer(path: String?, type: Sticker.StickerType) {
        if (path == null) return
        // With both caches off, each load decodes the file again, so a file rewritten at the same
        // path is not served from a cache.
        var requestOptions = RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
        if (type == Sticker.StickerType.PHOTO) {
            // A listener must be set before a photo is added, because its target size bounds the
            // decode; without one this throws.
            val size = listener!!.getTargetSize()
            requestOptions = requestOptions.fitCenter().override(size.posX.toInt(), size.posY.toInt())
        }
        // No target is given, so the result and any failure arrive only through the listener
        // passed here.
        Glide.with(context).asBitmap().load(File(path)).apply(requestOptions)
            .listener(GlideBitmapListener(context as AlphaEditorActivity, path)).submit()
    }

    /** A square (circle false) or circle crop becomes a photo layer, a cut file a cut layer. */
    fun addFileAsLayer(file: File, type: Sticker.StickerType, circle: Boolean) {
        // A cut ignores circle and loads at its own size through addPathAsLayer.
        if (type == Sticker.StickerType.CUTS) return addPathAsLayer(file.path, type)
        val size = listener!!.getTargetSize()
        var requestOptions = RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            .fitCenter().override(size.posX.toInt(), size.posY.toInt())
        if (circle) requestOptions = requestOptions.circleCrop()
        Glide.with(context).asBitmap().load(file).apply(requestOptions)
            .into(PhotoLayerTarget(context as AlphaEditorActivity, file))
    }

    fun pasteLayer(textLayer: TextLayer) = addLayer(Sticker(context, textLayer, Matrix()))

    /** The touched text layer takes the edited text in place; otherwise the text is a new layer. */
    fun replaceOrPasteLayer(context: Context, textLayer: TextLayer) {
        val s = touched
        if (s == null || s.getType() != Sticker.StickerType.TEXT) return pasteLayer(textLayer)
        // The snapshot comes before the text changes, so undo can return to the layers as they
        // were before the edit.
        addLayerSnapshot(s)
        s.setTextSource(context, textLayer)
        listener?.onLayersChanged()
        invalidate()
    }

    /**
     * Swaps the selected layer with the one below it. For example [A, B, C] with C selected
     * becomes [A, C, B]. At index 0, or at -1 when the layer is not in the list, nothing happens.
     */
    fun sendBackward() {
        val s = touched ?: return
        val index = bitmapLayers.indexOf(s)
        if (index < 1) return
        addLayerSnapshot(s)
        bitmapLayers[index] = bitmapLayers[index - 1]
        bitmapLayers[index - 1] = s
        // Refreshed because the sendBackward button's state depends on the new index.
        updateButtons()
        invalidate()
    }

    /** Deletes the touched layer. */
    fun deleteTouchedLayer(source: ClickSource) {
        val s = touched ?: return
        addLayerSnapshot(s)
        bitmapLayers.remove(s)
        setLastTouchedBitmap(null)
    }

    fun duplicateTouchedLayer() {
        val s = touched ?: return
        addLayerSnapshot(s)
        // The copy goes above every layer, not only above the original, and becomes the selection.
        val copy = Sticker(s)
        bitmapLayers.add(copy)
        setLastTouchedBitmap(copy)
    }

    fun flipLayer() {
        val s = touched ?: return
        addLayerSnapshot(s)
        s.flip()
        invalidate()
    }

    /** Remembers the layers as they are now, with s as the touched one, for undo. */
    fun addLayerSnapshot(s: Sticker?) {
        val copies = ArrayList<Sticker>()
        for (layer in bitmapLayers) {
            // Each copy gets the layer's current matrix values, so later gestures on the live
            // layer do not change the snapshot.
            copies.add(Sticker(layer).apply { getMatrix().set(layer.getMatrix()) })
        }
        // indexOf gives -1 when s is null or absent, and undo then restores with nothing selected.
        undoStack.add(Pair(copies, bitmapLayers.indexOf(s)))
        // Past MAX_UNDO (30) the oldest entry is dropped, so at most 30 steps can be undone.
        if (undoStack.size > MAX_UNDO) undoStack.removeAt(0)
    }

    fun undo() {
        if (undoStack.isEmpty()) return
        val (layers, index) = undoStack.removeAt(undoStack.size - 1)
        // The snapshot's own copies become the live layers.
        bitmapLayers = layers
        setLastTouchedBitmap(layers.getOrNull(index))
    }

    fun getAnimatedLayerCount(): Int = bitmapLayers.count { it.isGif() }

    fun hasMultipleAnimatedLayers(): Boolean = getAnimatedLayerCount() > 1

    /**
     * True from 6 GIF layers (MAX_GIF) up; each call counts over all the layers.
     */
    fun isGifLimitReached(): Boolean = getAnimatedLayerCount() >= MAX_GIF

    /**
     * These four act on the selected layer without taking an undo snapshot.
     */
    fun setLastTouchedBitmapBrightness(value: Float) = adjust { it.setBrightness(value) }

    fun setLastTouchedBitmapContrast(value: Float) = adjust { it.setContrast(value) }

    fun setLastTouchedBitmapSaturation(value: Float) = adjust { it.setSaturation(value) }

    fun setLastTouchedBitmapHue(value: Float) = adjust { it.setHue(value) }

    /** Glide may call this off the main thread. */
    fun onLoadFailed(e: GlideException?): Boolean {
        CrashHandler.logError("failed to load a layer", e)
        mainHandler.post { Toast.makeText(context, StringRes.failedLoadImage, Toast.LENGTH_SHORT).show() }
        // Returning false lets Glide go on to report the failure to its target as well.
        return false
    }

    /**
     * Drops the undo copies and the selection and hands the layers to Sticker.releaseAll;
     * bitmapLayers still holds the same objects afterwards.
     */
    fun release() {
        undoStack.clear()
        Sticker.releaseAll(bitmapLayers)
        touched = null
    }

    private fun adjust(change: (Sticker) -> Unit) {
        touched?.let(change)
        invalidate()
    }

    private fun copyOf(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

    /** A new layer is centred on the background, at most half its shown size. */
    private fun addLayer(s: Sticker) {
        // The snapshot comes first, with the previous selection, so undo removes the new layer and
        // selects again what was selected before.
        addLayerSnapshot(touched)
        val shownW = oriBitmapWidth * bgMatrixValue[Matrix.MSCALE_X]
        val shownH = oriBitmapHeight * bgMatrixValue[Matrix.MSCALE_X]
        // Never above 1, so small layers keep their size. For example, a 1000x800 background shown
        // at 0.5 is 500x400; a 400x100 layer gets min(1, 250/400, 200/100) = 0.625 and becomes
        // 250x62.5. It is then placed 125 px from the background's left edge and 168.75 px from
        // its top.
        val scale = min(1f, min(shownW / 2 / s.getWidth(), shownH / 2 / s.getHeight()))
        s.getMatrix().setScale(scale, scale)
        s.getMatrix().postTranslate(
            bgMatrixValue[Matrix.MTRANS_X] + (shownW - s.getWidth() * scale) / 2,
            bgMatrixValue[Matrix.MTRANS_Y] + (shownH - s.getHeight() * scale) / 2
        )
        bitmapLayers.add(s)
        setLastTouchedBitmap(s)
    }

    private fun updateButtons() {
        val l = listener ?: return
        val s = touched
        l.onButtonStateChanged("all", s != null)
        // With nothing selected only "all" is sent, as false; the other keys keep whatever state
        // they had.
        if (s == null) return
        l.onButtonStateChanged("edit", s.getType() == Sticker.StickerType.TEXT)
        l.onButtonStateChanged("filter", s.getMode() == 1)
        l.onButtonStateChanged("sendBackward", bitmapLayers.indexOf(s) > 0)
    }

    /** Fits the background in the view and keeps the layers where they sat on it. */
    private fun fitBackground() {
        val bmp = oriBitmap ?: return
        // Before layout the size is 0; onSizeChanged calls this again once the size is known.
        if (width == 0 || height == 0) return
        // For example, a 2000x1000 bitmap in a 1080x1920 view gets scale min(0.54, 1.92) = 0.54,
        // is shown at 1080x540 and is offset by (0, 690).
        val scale = min(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        bgMatrix.setScale(scale, scale)
        bgMatrix.postTranslate((width - bmp.width * scale) / 2, (height - bmp.height * scale) / 2)
        val old = bgMatrixValue.copyOf()
        bgMatrix.getValues(bgMatrixValue)
        // On the first fit old is all zeros and the layers stay where they are; on later fits they
        // move from the old mapping to the new one.
        if (old[Matrix.MSCALE_X] != 0f) moveLayers(bitmapLayers, old)
    }

    /**
     * Moves each layer from one background placement to another: take off the old offset, scale by
     * new over old, then add the new offset. For example, with old scale 0.5 and offset (0, 100)
     * and new scale 1 and offset (0, 0), a point at (50, 150) becomes (50, 50) and then (100,
     * 100).
     */
    private fun moveLayers(layers: List<Sticker>, from: FloatArray) {
        for (s in layers) {
            s.getMatrix().postTranslate(-from[Matrix.MTRANS_X], -from[Matrix.MTRANS_Y])
            s.getMatrix().postScale(bgMatrixValue[Matrix.MSCALE_X] / from[Matrix.MSCALE_X], bgMatrixValue[Matrix.MSCALE_X] / from[Matrix.MSCALE_X])
            s.getMatrix().postTranslate(bgMatrixValue[Matrix.MTRANS_X], bgMatrixValue[Matrix.MTRANS_Y])
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitBackground()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The background is drawn first, then the layers in list order, so later layers cover
        // earlier ones.
        oriBitmap?.let { canvas.drawBitmap(it, bgMatrix, bgPaint) }
        for (s in bitmapLayers) s.draw(canvas)
        // Only the selected layer gets the white outline and the handle.
        touched?.let { s ->
            canvas.drawLines(s.getCornerCoords(), borderPaint)
            // The handle's bounds are its intrinsic size at the origin, and the canvas matrix from
            // computeDrawMatrix places it.
            handle.setBounds(0, 0, handle.intrinsicWidth, handle.intrinsicHeight)
            canvas.save()
            canvas.concat(s.computeDrawMatrix(handle, rotationOf(s)))
            handle.draw(canvas)
            canvas.restore()
        }
        // While any GIF layer exists the view redraws on every frame; with none it redraws only
        // when invalidated.
        if (getAnimatedLayerCount() > 0) postInvalidateOnAnimation()
    }

    /**
     * For a matrix scaled by k and rotated by θ, skewY is k·sinθ and scaleX is k·cosθ, so atan2
     * gives θ whatever k is.
     */
    private fun rotationOf(s: Sticker): Float {
        val v = s.getMatrixValues(s.getMatrix())
        return Math.toDegrees(atan2(v[Matrix.MSKEW_Y].toDouble(), v[Matrix.MSCALE_X].toDouble())).toFloat()
    }

    /**
     * Direction from the first point to the second, in degrees. With y growing downward a positive
     * angle turns clockwise, the same sense as Matrix.postRotate.
     */
    private fun angle(x0: Float, y0: Float, x1: Float, y1: Float): Float =
        Math.toDegrees(atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())).toFloat()

    /**
     * Always returns true, so the view receives every event of a gesture it started.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                moved = false
                downX = e.x
                downY = e.y
                val current = touched
                val corner = current?.getBottomEdgePoint()
                // A down within the handle's width of the selected layer's bottom corner starts a
                // handle gesture, even when another layer lies under the finger.
                if (current != null && hypot(e.x - corner!!.posX, e.y - corner.posY) <= handle.intrinsicWidth) {
                    gesture = HANDLE
                    val center = current.getCenterPoint()
                    pivotX = center.posX
                    pivotY = center.posY
                    // Scale and rotation are later measured against the finger's distance and
                    // direction from the layer's centre at this moment.
                    startDist = hypot(e.x - pivotX, e.y - pivotY)
                    startAngle = angle(pivotX, pivotY, e.x, e.y)
                } else {
                    // The topmost layer under the finger is picked; a touch on no layer picks
                    // nothing.
                    val hit = bitmapLayers.lastOrNull { it.containsPoint(e.x, e.y) }
                    // Notifies only when the selection changes, so tapping the selected layer
                    // again does not refresh the buttons.
                    if (hit !== current) setLastTouchedBitmap(hit)
                    gesture = if (hit != null) DRAG else NONE
                }
                // Captured after the selection may have changed, so it belongs to the layer this
                // gesture moves.
                touched?.let { startMatrix.set(it.getMatrix()) }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                val s = touched
                // Only the second finger starts a pinch, taking over from a drag or handle
                // gesture; a third finger is ignored.
                if (s != null && e.pointerCount == 2) {
                    gesture = PINCH
                    // Reset so that the pinch takes its own undo snapshot at its first move.
                    moved = false
                    startMatrix.set(s.getMatrix())
                    pivotX = (e.getX(0) + e.getX(1)) / 2
                    pivotY = (e.getY(0) + e.getY(1)) / 2
                    startDist = hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0))
                    startAngle = angle(e.getX(0), e.getY(0), e.getX(1), e.getY(1))
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val s = touched
                // After a pointer lifts, gesture is already NONE, so the finger still down does
                // not take over.
                if (s == null || gesture == NONE || (gesture == PINCH && e.pointerCount < 2)) return true
                if (!moved) {
                    // Only a drag waits for the slop; handle and pinch gestures start at once.
                    // With a slop of 24 px, a 10 px drag leaves the layer still and takes no
                    // snapshot.
                    if (gesture == DRAG && hypot(e.x - downX, e.y - downY) < touchSlop) return true
                    moved = true
                    // One snapshot per gesture, taken before the first change, so undo restores
                    // the layer's state from before the gesture.
                    addLayerSnapshot(s)
                }
                val m = s.getMatrix()
                // Starting from the captured matrix makes the transform the total change since the
                // gesture began.
                m.set(startMatrix)
                when (gesture) {
                    DRAG -> m.postTranslate(e.x - downX, e.y - downY)
                    HANDLE -> {
                        // For example, a finger moving from 100 px to 150 px away from the centre
                        // scales by 1.5 about it, and the layer turns by the same angle the finger
                        // swept.
                        val scale = hypot(e.x - pivotX, e.y - pivotY) / startDist
                        m.postScale(scale, scale, pivotX, pivotY)
                        m.postRotate(angle(pivotX, pivotY, e.x, e.y) - startAngle, pivotX, pivotY)
                    }
                    PINCH -> {
                        // Scales by the ratio of the finger distances and rotates by the change in
                        // their angle about the starting midpoint, then shifts by how far the
                        // midpoint travelled, so the layer follows both fingers.
                        val scale = hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0)) / startDist
                        m.postScale(scale, scale, pivotX, pivotY)
                        m.postRotate(angle(e.getX(0), e.getY(0), e.getX(1), e.getY(1)) - startAngle, pivotX, pivotY)
                        m.postTranslate((e.getX(0) + e.getX(1)) / 2 - pivotX, (e.getY(0) + e.getY(1)) / 2 - pivotY)
                    }
                }
                invalidate()
            }

            // Lifting any one finger ends the gesture; continuing needs a new touch.
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> gesture = NONE

            MotionEvent.ACTION_UP -> {
                // The click fires only when the touch ends with nothing selected, as after a tap
                // on empty background.
                if (touched == null) performClick()
                gesture = NONE
            }
        }
        return true
    }

    /**
     * Saves the Sticker parcelables and a copy of the background mapping, so the layers can be
     * moved onto a different fit after a restore.
     */
    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putParcelableArrayList("layers", bitmapLayers)
        putFloatArray("bg", bgMatrixValue.copyOf())
    }

    /** The layers' pictures are not kept in the state: they are loaded again off the main thread. */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        @Suppress("DEPRECATION")
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        @Suppress("DEPRECATION")
        val layers = bundle.getParcelableArrayList<Sticker>("layers") ?: return
        val savedBg = bundle.getFloatArray("bg")!!
        // Without a listener this falls back to the view's size, which is 0x0 before layout.
        val size = listener?.getTargetSize() ?: FloatPoint(width.toFloat(), height.toFloat())
        Thread {
            // Loads each layer's content off the main thread, bounded by the target size, with the
            // application context.
            for (s in layers) s.loadContent(context.applicationContext, size.posX.toInt(), size.posY.toInt())
            mainHandler.post {
                // If the view has not fitted yet, the saved mapping is adopted and a later
                // fitBackground moves the layers from it. Otherwise the restored layers are moved
                // now from the saved mapping to the current one.
                if (bgMatrixValue[Matrix.MSCALE_X] == 0f) savedBg.copyInto(bgMatrixValue) else if (savedBg[Matrix.MSCALE_X] != 0f) moveLayers(layers, savedBg)
                // Inserted at the start of the list, so the restored layers lie beneath any layer
                // added before the thread finished.
                bitmapLayers.addAll(0, layers)
                invalidate()
            }
        }.start()
    }

    companion object {
        /**
         * Codes held in gesture; under NONE, moves change nothing.
         */
        private const val NONE = 0
        private const val DRAG = 1
        private const val PINCH = 2
        private const val HANDLE = 3
        private const val MAX_UNDO = 30
        private const val MAX_GIF = 6
    }
}
