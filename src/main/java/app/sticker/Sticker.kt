/*
 * Represents a picture layer drawn on a Canvas through a transform Matrix. It is built from a
 * file, a URI string, a text layer, an emoji string or a GIF Movie. Geometry queries read that
 * matrix through shared scratch arrays and one shared FloatPoint, so each point result is
 * overwritten by the next query. mode chooses the behaviour: 2 repaints the current GIF frame into
 * the sticker's own bitmap before drawing, 1 lets the colour setters change the paint's filter,
 * and 0 marks text. Parcelling leaves out the pixels, so after unparcelling, loadContent must
 * rebuild the bitmap (and the movie for GIFs) before the sticker is drawn.
 */
package app.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import app.image.ColorFilterFactory
import app.image.GifHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import kotlin.math.pow

class Sticker : Parcelable {
    /**
     * The type decides how loadContent rebuilds the bitmap; NONE makes it do nothing. Its name is
     * parcelled and read back with valueOf.
     */
    enum class StickerType { NONE, TEXT, CUTS, PHOTO, EMOJI, STICKER, GIF }

    companion object {
        @JvmField
        public final val CREATOR: Parcelable.Creator<Sticker> =
                object : Parcelable.Creator<Sticker> {
                    override fun createFromParcel(parcel: Parcel): Sticker = Sticker(parcel)

                    override fun newArray(size: Int): Array<Sticker?> = arrayOfNulls(size)
                }

        /**
         * Multiplies the length of p1–p2 by the length of p2–p3. For a rectangle these are
         * adjacent sides, so the product is its area: 0,0 → 4,0 → 4,3 gives 4 × 3 = 12.
         */
        private fun quadSideProduct(
                p1x: Float,
                p1y: Float,
                p2x: Float,
                p2y: Float,
                p3x: Float,
                p3y: Float,
                p4x: Float,
                p4y: Float
        ): Double {
            val firstSide: Double = kotlin.math.sqrt((kotlin.math.abs((p1x - p2x))).toDouble().pow(2.0) + (kotlin.math.abs((p1y - p2y))).toDouble().pow(2.0))

            val secondSide: Double = kotlin.math.sqrt((kotlin.math.abs((p2x - p3x))).toDouble().pow(2.0) + (kotlin.math.abs((p2y - p3y))).toDouble().pow(2.0))

            return firstSide * secondSide
        }

        /**
         * Heron's formula on the three edge lengths, with s the half perimeter: a 3-4-5 triangle
         * gives s = 6 and sqrt(6·3·2·1) = 6.
         */
        private fun triangleArea(
                ax: Float,
                ay: Float,
                bx: Float,
                by: Float,
                cx: Float,
                cy: Float
        ): Double {
            val firstEdge: Double = kotlin.math.sqrt((kotlin.math.abs((ay - by))).toDouble().pow(2.0) + ((kotlin.math.abs((ax - bx))).toDouble().pow(2.0)))

            val secondEdge: Double = kotlin.math.sqrt((kotlin.math.abs((ay - cy))).toDouble().pow(2.0) + ((kotlin.math.abs((ax - cx))).toDouble().pow(2.0)))

            val thirdEdge: Double = kotlin.math.sqrt((kotlin.math.abs((by - cy))).toDouble().pow(2.0) + ((kotlin.math.abs((bx - cx))).toDouble().pow(2.0)))

            val s: Double = (firstEdge + secondEdge + thirdEdge) / 2.0f
            return kotlin.math.sqrt(
                    (s * (s - firstEdge)) * (s - secondEdge) * (s - thirdEdge)
            )
        }

        /**
         * The list must be non-null. Every sticker's bitmap is recycled, then the list is emptied.
         */
        public fun releaseAll(list: ArrayList<Sticker>?) {
            for (next in list!!) {
                next.release()
            }
            list.clear()
        }
    }

    /**
     * Pixels drawn by draw(); for GIFs this is the frame buffer the movie is painted into.
     */
    private var bitmap: Bitmap? = null

    /**
     * width and height follow the bitmap through setBitmap and are 0 when it is null; the parcel
     * constructor restores them without any bitmap.
     */
    private var height: Int = 0

    private var width: Int = 0

    /**
     * Maps bitmap pixels to canvas coordinates; every geometry getter reads it.
     */
    private var transform: Matrix
    var baseMatrix: Matrix
        private set
    var savedMatrix: Matrix
        private set
    private var type: StickerType
    private var paint: Paint
    private var file: File? = null
    private var tempMatrix: Matrix
    private var textSource: TextLayer? = null
    /**
     * 0 for the text constructor, 1 for the file, URI and emoji constructors, 2 for the GIF one;
     * draw, isGif and the colour setters branch on it.
     */
    private var mode: Int
    /**
     * Draws into bitmap. It is created by the GIF and copy constructors and by loadContent for
     * GIF, and drawGifFrame needs it.
     */
    private var canvas: Canvas? = null
    private var movie: Movie? = null
    /**
     * Uptime at which GIF playback began; frame times are measured from it.
     */
    private var startTime: Long = 0
    /**
     * Colour adjustments, truncated to Int when the filter is built.
     */
    private var hue: Float = 0f
    private var brightness: Float = 0f
    private var contrast: Float = 0f
    private var saturation: Float = 0f

    private var flipped: Boolean = false
    /**
     * The single FloatPoint that mapToLocal and every point getter return.
     */
    private var position: FloatPoint = FloatPoint()
    /**
     * Scratch arrays refilled in place by getMatrixValues, getCornerCoords and mapToLocal.
     */
    private var matrixValues: FloatArray = FloatArray(9)
    private var cornerValues: FloatArray = FloatArray(16)
    private var mappedPoint: FloatArray = FloatArray(2)
    private var emoji: String? = null
    /**
     * URI string that the STICKER type is reloaded from.
     */
    private var stickerPath: String? = null

    /**
     * m itself becomes both transform and savedMatrix, not a copy, so later changes to it move the
     * sticker. mode is 1 whatever st is, so the colour setters act for any type passed here, and
     * draw never takes the GIF path.
     */
    public constructor(file: File, b: Bitmap, m: Matrix, st: StickerType) {
        this.transform = Matrix()
        baseMatrix = Matrix()
        this.savedMatrix = Matrix()
        this.type = StickerType.NONE
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        this.tempMatrix = Matrix()

        setBitmap(b)
        this.file = file
        setMatrix(m)
        this.type = st

        baseMatrix = Matrix()
        savedMatrix = m

        this.mode = 1

        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
    }

    /**
     * Bitmap sticker that reloads from a URI string: type STICKER, mode 1, with m kept by
     * reference as in the file constructor.
     */
    public constructor(stickerPath: String, b: Bitmap, m: Matrix) {
        this.transform = Matrix()
        baseMatrix = Matrix()
        this.savedMatrix = Matrix()
        this.type = StickerType.NONE
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        this.tempMatrix = Matrix()

        setBitmap(b)
        //noinspection all
        this@Sticker.stickerPath = stickerPath
        setMatrix(m)
        this.type = StickerType.STICKER

        baseMatrix = Matrix()
        this.savedMatrix = m

        this.mode = 1

        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
    }

    /**
     * The bitmap, movie, text layer and file are shared with source rather than duplicated, and
     * the new canvas draws into that same bitmap. Paint(source.paint) carries over the colour
     * filter.
     */
    public constructor(source: Sticker) {
        this.transform = Matrix()
        baseMatrix = Matrix()
        this.savedMatrix = Matrix()
        this.type = StickerType.NONE
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        this.tempMatrix = Matrix()

        this.textSource = source.textSource
        this.mode = source.mode
        this.type = source.type
        this.setBitmap(source.bitmap)
        this.width = source.width
        this.height = source.height
        this.paint = Paint(source.paint)
        this.movie = source.movie
        canvas = Canvas(bitmap!!)
        this.startTime = source.startTime
        this.file = source.file
        this.brightness = source.brightness
        this.hue = source.hue
        this.contrast = source.contrast
        this.saturation = source.saturation

        setMatrix(Matrix())
        transform.set(source.transform)
        flipped = source.flipped
        // The translation is applied after the copied transform, so it is in canvas pixels: the
        // copy appears 30 px right of and below the source.
        transform.postTranslate(30.0f, 30.0f)

        baseMatrix = Matrix()
        // savedMatrix refers to the copy's own transform, not to the source's matrix.
        savedMatrix = transform

        this.emoji = source.emoji
        this.stickerPath = source.stickerPath
    }

    /**
     * The layer is rendered to a bitmap with the context. Mode 0 means the colour setters ignore
     * this sticker.
     */
    public constructor(context: Context, textLayer: TextLayer, m: Matrix) {
        this.transform = Matrix()
        baseMatrix = Matrix()
        this.savedMatrix = Matrix()
        this.type = StickerType.NONE
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        this.tempMatrix = Matrix()
        this.textSource = textLayer

        setMatrix(m)
        baseMatrix = Matrix()
        savedMatrix = m

        setBitmap(textLayer.renderBitmap(context))
        this.mode = 0
        this.type = StickerType.TEXT
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
    }

    /**
     * b is the frame buffer that each draw paints the movie into, and startTime starts playback
     * now. file may be null here; only loadContent reads it again.
     */
    public constructor(movie: Movie, b: Bitmap, m: Matrix, file: File?) {
        this.transform = Matrix()
        baseMatrix = Matrix()
        this.savedMatrix = Matrix()
        this.type = StickerType.NONE
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        this.tempMatrix = Matrix()

        setBitmap(b)

        canvas = Canvas(bitmap!!)
        this.movie = movie
        this.startTime = SystemClock.uptimeMillis()

        this.file = file
        setMatrix(m)
        baseMatrix = Matrix()
        savedMatrix = m
        this.mode = 2
        this.type = StickerType.GIF

        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
    }

    /**
     * The emoji string is rasterised by renderText and starts at the identity matrix, so it sits
     * at the canvas origin; savedMatrix is the same object as transform.
     */
    public constructor(emoji: String) {
        this.transform = Matrix()
        baseMatrix = Matrix()
        this.savedMatrix = Matrix()
        this.type = StickerType.NONE
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        this.tempMatrix = Matrix()

        this.setBitmap(renderText(emoji))

        this.setMatrix(Matrix())
        //noinspection all
        this@Sticker.emoji = emoji
        this.type = StickerType.EMOJI
        baseMatrix = Matrix()
        this.savedMatrix = transform
        this.mode = 1

        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. No bitmap or movie is
     * restored, so width and height keep the parcelled size until loadContent replaces them.
     */
    private constructor(parcel: Parcel) {
        this.transform = Matrix()
        baseMatrix = Matrix()
        this.savedMatrix = Matrix()
        this.type = StickerType.NONE
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        this.tempMatrix = Matrix()

        this.width = parcel.readInt()
        this.height = parcel.readInt()
        setMatrix(matrixFrom(parcel.createFloatArray()))
        baseMatrix = matrixFrom(parcel.createFloatArray())
        // setMatrix first made transform and savedMatrix one object; this gives savedMatrix its
        // own parcelled copy, so after unparcelling the two are separate.
        this.savedMatrix = matrixFrom(parcel.createFloatArray())

        this.mode = parcel.readInt()
        // valueOf throws IllegalArgumentException for a name with no matching constant, so
        // renaming a constant breaks parcels written with the old name.
        this.type = StickerType.valueOf(parcel.readString()!!)
        this.hue = parcel.readFloat()
        this.brightness = parcel.readFloat()
        this.contrast = parcel.readFloat()
        this.saturation = parcel.readFloat()

        // The class-typed readParcelable overload exists only from API 33; lower levels use the
        // deprecated untyped one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.position = parcel.readParcelable(FloatPoint::class.java.classLoader, FloatPoint::class.java) ?: FloatPoint()
        }else{
            @Suppress("DEPRECATION")
            this.position = parcel.readParcelable(FloatPoint::class.java.classLoader) ?: FloatPoint()
        }



        this.matrixValues = parcel.createFloatArray() ?: FloatArray(9)
        this.cornerValues = parcel.createFloatArray() ?: FloatArray(16)
        this.mappedPoint = parcel.createFloatArray() ?: FloatArray(2)

        this.tempMatrix = matrixFrom(parcel.createFloatArray())

        this.flipped = parcel.readByte().toInt() != 0
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.textSource = parcel.readParcelable(TextLayer::class.java.classLoader, TextLayer::class.java)
        }else{
            @Suppress("DEPRECATION")
            this.textSource = parcel.readParcelable(TextLayer::class.java.classLoader)
        }
        this.startTime = parcel.readLong()
        this.file = parcel.readSerializable() as File?
        this.emoji = parcel.readString()
        this.stickerPath = parcel.readString()

        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.isFilterBitmap = true
        }
        // The paint is new, so the filter is rebuilt from the restored values whatever the mode.
        // When all four are 0, no filter is set.
        if (hue != 0.0f || brightness != 0.0f || contrast != 0.0f || saturation != 0.0f) updateColorFilter()
    }

    /**
     * Fills and returns the shared matrixValues array, so the result holds only until the next
     * call; the getters call it afresh for each entry they read.
     */
    public fun getMatrixValues(m: Matrix): FloatArray {
        m.getValues(matrixValues)
        return matrixValues
    }

    /**
     * Returns a fresh array, so the three matrices written to the parcel don't overwrite one
     * another.
     */
    private fun copyMatrixValues(matrix: Matrix): FloatArray = FloatArray(9).also { matrix.getValues(it) }

    private fun drawGifFrame(canvas: Canvas) {
        if (movie != null) {
            val elapsed: Long = android.os.SystemClock.uptimeMillis() - startTime
            // The elapsed time wraps by the duration so the GIF loops. With a 1000 ms duration and
            // 2350 ms elapsed, the frame is 350. A zero duration (a still GIF) shows time 0, which
            // also avoids dividing by zero.
            val frame: Int = if (movie!!.duration() != 0) (elapsed % movie!!.duration()).toInt() else 0

            movie!!.setTime(frame)
            // The buffer is cleared before each frame so that transparent areas don't keep the
            // previous frame. The frame is painted at the buffer's origin and then drawn through
            // transform.
            this.canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            movie!!.draw(this.canvas, 0f, 0f)
            canvas.drawBitmap(bitmap!!, transform, paint)
        }
    }

    private fun matrixFrom(values: FloatArray?): Matrix = Matrix().apply { this.setValues(values) }

    /**
     * Each value is truncated to Int: 12.7 becomes 12 and −0.9 becomes 0. The new filter replaces
     * any earlier one on paint.
     */
    private fun updateColorFilter() {
        paint.colorFilter = ColorFilterFactory.instance.createFilter(
                brightness.toInt(),
                hue.toInt(),
                contrast.toInt(),
                saturation.toInt()
        )
    }

    // The point is inside when the four triangles it forms with the sides add up to the quad's area
    public fun containsPoint(x: Float, y: Float): Boolean {
        // Uses the segment layout of getCornerCoords, so the four distinct corners sit at indices
        // 0, 2, 6 and 10.
        val corners: FloatArray = getCornerCoords()
        val topLeftX: Float = corners[0]
        val topLeftY: Float = corners[1]
        val topRightX: Float = corners[2]
        val topRightY: Float = corners[3]
        val bottomRightX: Float = corners[6]
        val bottomRightY: Float = corners[7]
        val bottomLeftX: Float = corners[10]
        val bottomLeftY: Float = corners[11]
        val t1: Double = triangleArea(topLeftX, topLeftY, topRightX, topRightY, x, y)
        val t2: Double = triangleArea(topRightX, topRightY, bottomRightX, bottomRightY, x, y)
        val t3: Double = triangleArea(bottomRightX, bottomRightY, bottomLeftX, bottomLeftY, x, y)
        val t4: Double = triangleArea(bottomLeftX, bottomLeftY, topLeftX, topLeftY, x, y)
        val area: Double = quadSideProduct(topLeftX, topLeftY, topRightX, topRightY, bottomRightX, bottomRightY, bottomLeftX, bottomLeftY)
        // Allows 5% plus one unit of slack. For an unrotated 100×50 sticker the area is 5000 and
        // the limit is floor(5250) + 1 = 5251. An inside point's triangles add up to about 5000,
        // while the sum grows as the point moves outside.
        return (kotlin.math.floor((t1 + t2 + t3) + t4).toDouble()
                <= kotlin.math.floor((1.05f * area).toDouble()) + 1.0)
    }

    /**
     * Mode 2 repaints the current GIF frame first. Other modes draw the bitmap as it is, and draw
     * nothing once release() has nulled it.
     */
    public fun draw(c: Canvas) {
        if (mode == 2) {
            drawGifFrame(c)
        } else {
            if (bitmap != null) {
                c.drawBitmap(bitmap!!, transform, paint)
            }
        }
    }

    public final fun getBitmap(): Bitmap? = bitmap

    public final fun getBottomCenterPoint(): FloatPoint = mapToLocal(getCenterX(), getBottomEdge())

    public final fun getBottomEdge(): Float = getMatrixValues(transform)[Matrix.MTRANS_Y] + getHeightScaled()

    /**
     * Returns the midpoint of local x = width when unflipped and of local x = 0 when flipped. flip
     * mirrors local x, so both land on the same side on screen.
     */
    public final fun getLeftCenterPoint(): FloatPoint =
            mapToLocal(if (flipped) getLeftEdge() else this.getRightEdge(), getCenterY())

    /**
     * Dividing by translate and scale turns the edge getters' values back into bitmap-local
     * coordinates, which mapPoints then sends through the whole transform, rotation included. With
     * width 50, MSCALE_X 2 and MTRANS_X 10, getRightEdge gives 110 and local x is (110 − 10) / 2 =
     * 50. The result is the shared position object.
     */
    public fun mapToLocal(x: Float, y: Float): FloatPoint {
        mappedPoint[0] = (x - getMatrixValues(transform)[Matrix.MTRANS_X]) / getMatrixValues(transform)[Matrix.MSCALE_X]
        mappedPoint[1] = (y - getMatrixValues(transform)[Matrix.MTRANS_Y]) / getMatrixValues(transform)[Matrix.MSCALE_Y]

        transform.mapPoints(mappedPoint)
        position.posX = mappedPoint[0]
        position.posY = mappedPoint[1]
        return position
    }

    public final fun getHeightScaled(): Float = height * getMatrixValues(transform)[Matrix.MSCALE_Y]

    /**
     * Chooses the bottom corner that stays on the same screen side whether or not the sticker is
     * flipped, for the same reason as getLeftCenterPoint.
     */
    public fun getBottomEdgePoint(): FloatPoint =
            if (flipped) {
                mapToLocal(getLeftEdge(), getBottomEdge())
            } else {
                mapToLocal(getRightEdge(), getBottomEdge())
            }

    public fun getBottomLeftPoint(): FloatPoint = mapToLocal(getLeftEdge(), getBottomEdge())

    public final fun getBottomRightPoint(): FloatPoint = mapToLocal(getRightEdge(), getBottomEdge())

    public fun getCenterPoint(): FloatPoint = mapToLocal(getCenterX(), getCenterY())

    /**
     * Copies the shared point into a new PointF, which later geometry queries don't overwrite.
     */
    public final fun getCenterPointF(): PointF = PointF().apply {
        position = getCenterPoint()
        this.set(position.posX, position.posY)
    }

    public final fun getCenterX(): Float = getMatrixValues(transform)[Matrix.MTRANS_X] + getWidthScaled() / 2

    public final fun getCenterY(): Float = getMatrixValues(transform)[Matrix.MTRANS_Y] + getHeightScaled() / 2

    /**
     * Lays out four segments as start and end pairs: top-left to top-right, top-right to
     * bottom-right, bottom-right to bottom-left, and bottom-left back to top-left. Each corner's
     * values are copied out before the next query overwrites the shared point.
     */
    public final fun getCornerCoords(): FloatArray {
        val topLeft: FloatPoint = getTopLeftPoint()
        cornerValues[0] = topLeft.posX
        cornerValues[1] = topLeft.posY
        val topRight: FloatPoint = getTopRightPoint()
        cornerValues[2] = topRight.posX
        cornerValues[3] = topRight.posY
        cornerValues[4] = topRight.posX
        cornerValues[5] = topRight.posY
        val bottomRight: FloatPoint = getBottomRightPoint()
        cornerValues[6] = bottomRight.posX
        cornerValues[7] = bottomRight.posY
        cornerValues[8] = bottomRight.posX
        cornerValues[9] = bottomRight.posY
        val bottomLeft: FloatPoint = getBottomLeftPoint()
        cornerValues[10] = bottomLeft.posX
        cornerValues[11] = bottomLeft.posY
        cornerValues[12] = bottomLeft.posX
        cornerValues[13] = bottomLeft.posY
        // every corner shares one FloatPoint instance, so the first corner is mapped again
        val closingCorner: FloatPoint = getTopLeftPoint()
        cornerValues[14] = closingCorner.posX
        cornerValues[15] = closingCorner.posY
        return cornerValues
    }

    /**
     * The square root undoes rotation and leaves the scale. Scale 2 rotated by 30° gives MSCALE_Y
     * 1.732 and MSKEW_X −1, and sqrt(3 + 1) = 2, so an 80 px bitmap shows 160 px tall.
     */
    public final fun getDisplayHeight(): Float {
        val v: Float = getMatrixValues(transform)[Matrix.MSCALE_Y]
        val v2: Float = getMatrixValues(transform)[Matrix.MSKEW_X]
        val scaleY: Float = kotlin.math.sqrt((v * v) + (v2 * v2))
        return bitmap!!.height * scaleY
    }

    public final fun getDisplayWidth(): Float {
        val v: Float = getMatrixValues(transform)[Matrix.MSCALE_X]
        val v2: Float = getMatrixValues(transform)[Matrix.MSKEW_Y]
        val scaleX: Float = kotlin.math.sqrt((v * v) + (v2 * v2))
        return width * scaleX
    }

    public fun getLeftEdge(): Float = getMatrixValues(transform)[Matrix.MTRANS_X]

    public final fun getMatrix(): Matrix = transform

    public final fun getMode(): Int = mode

    public fun getRightEdge(): Float = getWidthScaled() + getMatrixValues(transform)[Matrix.MTRANS_X]

    public final fun getTextSource(): TextLayer? = textSource

    public fun getTopEdge(): Float = getMatrixValues(transform)[Matrix.MTRANS_Y]

    public final fun getTopLeftPoint(): FloatPoint = mapToLocal(getLeftEdge(), getTopEdge())

    public final fun getTopRightPoint(): FloatPoint = mapToLocal(getRightEdge(), getTopEdge())

    public final fun getType(): StickerType = type

    public final fun getWidthScaled(): Float = width * getMatrixValues(transform)[Matrix.MSCALE_X]

    public final fun isGif(): Boolean = mode == 2

    /**
     * True only when both shown sizes are under 160; a 100×80 bitmap at scale 1.5 shows 150×120
     * and counts as small.
     */
    public final fun isSmall(): Boolean = getDisplayWidth() < 160.0f && getDisplayHeight() < 160.0f

    /**
     * After this, width and height read 0 and the bitmap can't be drawn again until setBitmap or
     * loadContent supplies a new one.
     */
    public fun release() {
        if (bitmap != null) {
            if (bitmap != null) {
                bitmap!!.recycle()
            }
            setBitmap(null)
        }
    }

    /**
     * Draws at 150 px on an ARGB_4444 bitmap with the baseline at −ascent, so the glyph tops reach
     * row 0. With ascent −140, descent 36 and a measured width of 200.4, the bitmap is 201 × 177.
     */
    public final fun renderText(emoji: String?): Bitmap = Paint(Paint.ANTI_ALIAS_FLAG).run textPaint@{
        this.textSize = 150.0f
        val baseline: Float = (-this.ascent())

        Bitmap.createBitmap(
                (this.measureText(emoji) + 1.0f).toInt(),
                (this.descent() + baseline + 1.0f).toInt(),
                Bitmap.Config.ARGB_4444
        ).run {
            Canvas(this).drawText(emoji!!, 0f, baseline, this@textPaint)
            this
        }
    }

    public final fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        width = if (this.bitmap != null) this.bitmap!!.width else 0
        height = if (this.bitmap != null) this.bitmap!!.height else 0
    }

    /**
     * Both fields refer to value itself, so changes made through getMatrix() also show in
     * savedMatrix.
     */
    public fun setMatrix(value: Matrix) {
        transform = value
        savedMatrix = value
    }

    /**
     * A null context leaves the sticker with no bitmap and size 0×0.
     */
    public fun setTextSource(context: Context?, textLayer: TextLayer) {
        textSource = textLayer
        setBitmap(if (context != null) textLayer.renderBitmap(context) else null)
    }

    /**
     * Has an effect only in mode 1; the hue, saturation and contrast setters follow the same rule.
     */
    public fun setBrightness(value: Float) {
        if (mode == 1) {
            this.brightness = value
            updateColorFilter()
        }
    }

    public fun setHue(value: Float) {
        if (mode == 1) {
            this.hue = value
            updateColorFilter()
        }
    }

    public fun setSaturation(value: Float) {
        if (mode == 1) {
            this.saturation = value
            updateColorFilter()
        }
    }

    public fun setContrast(value: Float) {
        if (mode == 1) {
            this.contrast = value
            updateColorFilter()
        }
    }

    public fun getBrightnessValue(): Float = brightness

    public fun computeDrawMatrix(d: Drawable, degrees: Float): Matrix {
        tempMatrix.reset()
        // Rotates the drawable by degrees about its own centre, then centres it on the bottom
        // edge point. Halves use integer division, so a 45 px width gives 22. Returns the shared
        // tempMatrix, which is reset on each call.
        tempMatrix.postRotate(degrees, (d.intrinsicWidth / 2).toFloat(), (d.intrinsicHeight / 2).toFloat())
        // Overwrites the shared position with the bottom corner that getBottomEdgePoint picks for
        // the flip state.
        position = getBottomEdgePoint()
        tempMatrix.postTranslate(
                position.posX - (d.intrinsicWidth / 2).toFloat(),
                position.posY - (d.intrinsicHeight / 2).toFloat()
        )
        return tempMatrix
    }

    /**
     * Mirrors bitmap-local x about the bitmap's vertical centre line before the rest of the
     * transform. With width 200, local x 30 is drawn where 170 was, and a second call restores the
     * original.
     */
    public fun flip() {
        flipped = !flipped
        transform.preScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
    }

    public override fun describeContents(): Int = 0

    @Throws(InterruptedException::class, ExecutionException::class)
    public fun loadContent(context: Context, targetWidth: Int, targetHeight: Int) {
        // Glide's submit().get() blocks until the load finishes, so this must run off the main
        // thread. Only PHOTO is limited to targetWidth × targetHeight. GIF gets its movie and a
        // frame buffer of its parcelled size.
        when (type) {
            // TEXT and EMOJI are re-rendered rather than decoded; TEXT needs a non-null
            // textSource.
            StickerType.TEXT -> setBitmap(textSource!!.renderBitmap(context))
            StickerType.EMOJI -> setBitmap(renderText(emoji))
            StickerType.GIF -> {
                movie = GifHelper.instance.loadMovie(file)
                // The buffer takes the parcelled width and height, and setBitmap then reads the
                // same size back from the new bitmap.
                setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
                canvas = Canvas(bitmap!!)
            }
            StickerType.PHOTO -> setBitmap(
                    Glide.with(context).asBitmap().load(file)
                            .apply(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().override(targetWidth, targetHeight))
                            .submit().get()
            )
            // CUTS and STICKER are decoded at full size, and STICKER parses stickerPath as a URI;
            // all three Glide loads skip both caches.
            StickerType.CUTS -> setBitmap(
                    Glide.with(context).asBitmap().load(file)
                            .apply(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .submit().get()
            )
            StickerType.STICKER -> setBitmap(
                    Glide.with(context).asBitmap().load(Uri.parse(stickerPath))
                            .apply(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .submit().get()
            )
            else -> {}
        }
    }

    /**
     * Maps the sticker from view space into the background bitmap's pixels, using the background's
     * x scale on both axes. With background translate (50, 100) and scale 0.5, a point at (150,
     * 300) lands at (200, 400). tempMatrix is replaced by a new Matrix.
     */
    public fun drawWithBackground(c: Canvas, bgMatrixValue: FloatArray) {
        this.tempMatrix = Matrix(this.transform)
        tempMatrix.postTranslate(-bgMatrixValue[Matrix.MTRANS_X], -bgMatrixValue[Matrix.MTRANS_Y])
        tempMatrix.postScale(1.0f / bgMatrixValue[Matrix.MSCALE_X], 1.0f / bgMatrixValue[Matrix.MSCALE_X])
        c.drawBitmap(bitmap!!, tempMatrix, paint)
    }

    public fun drawWithBackgroundMatrix(
            c: Canvas,
            bgMatrixValue: FloatArray,
            matrix: Matrix?
    ) {
        this.tempMatrix = Matrix(this.transform)
        tempMatrix.postTranslate(-bgMatrixValue[Matrix.MTRANS_X], -bgMatrixValue[Matrix.MTRANS_Y])
        tempMatrix.postScale(1.0f / bgMatrixValue[Matrix.MSCALE_X], 1.0f / bgMatrixValue[Matrix.MSCALE_X])
        // The extra matrix is applied last, in the background's pixel space.
        tempMatrix.postConcat(matrix)

        c.drawBitmap(bitmap!!, tempMatrix, paint)
    }

    public final fun getSaturation(): Float = saturation

    public final fun getHue(): Float = hue

    public final fun getContrast(): Float = contrast

    public final fun getHeight(): Int = height

    public final fun getWidth(): Int = width

    /**
     * The order here must match the parcel constructor read for read. Bitmap, movie, canvas and
     * paint are not written, so loadContent must run after unparcelling.
     */
    public override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeFloatArray(this.copyMatrixValues(transform))
        dest.writeFloatArray(this.copyMatrixValues(baseMatrix))
        dest.writeFloatArray(this.copyMatrixValues(savedMatrix))
        dest.writeInt(mode)
        dest.writeString(type.name)
        dest.writeFloat(hue)
        dest.writeFloat(brightness)
        dest.writeFloat(contrast)
        dest.writeFloat(saturation)
        // position, the scratch arrays and tempMatrix are written as well, though the next
        // geometry call or draw refills them.
        dest.writeParcelable(position, flags)
        dest.writeFloatArray(matrixValues)

        dest.writeFloatArray(cornerValues)
        dest.writeFloatArray(mappedPoint)
        dest.writeFloatArray(this.copyMatrixValues(tempMatrix))
        dest.writeByte(if (flipped) 1.toByte() else 0.toByte())
        dest.writeParcelable(textSource, flags)
        dest.writeLong(startTime)


        // A File is written by Java serialization, and null reads back as null.
        dest.writeSerializable(file)
        dest.writeString(emoji)
        dest.writeString(stickerPath)
    }

}
