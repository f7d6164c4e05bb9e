/*
 * Shows a face bitmap cut to a path-shaped mask that can be enlarged through a seek-bar radius,
 * and can export that mask as a bitmap. loadFace must be called first: it allocates the offscreen
 * imageBitmap and its canvas, stores the path and the center of its bounds, then fits and draws.
 * Setting radius scales a copy of the original path about that center and redraws the offscreen
 * bitmap. onDraw paints that bitmap through displayMatrix, which onSizeChanged refits.
 */
package com.misaza.lib.facedetection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View

class FaceAdjustView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    companion object {
        private const val TAG = "FaceAdjustView"
        private const val DEFAULT_SEEKBAR_MAX = 200
    }

    var faceBitmap: Bitmap? = null
    var imageBitmap: Bitmap? = null

    private var maskCanvas: Canvas? = null
    private var displayMatrix = Matrix()
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskPath = Path()
    private var originalPath = Path()
    private var faceMatrix = Matrix()
    private var centerX = 0f
    private var centerY = 0f

    var radius = 0
        set(value) {
            field = value
            // Scale grows linearly from 1 at radius 0. With the initial radiusScale of 100, radius
            // 30 gives 1.3. Only a copy of originalPath is transformed, so repeated changes never
            // compound.
            val scale = 1 + value / radiusScale
            scaleMatrix.setScale(scale, scale, centerX, centerY)
            val newPath = Path(originalPath)
            newPath.transform(scaleMatrix)
            maskPath = newPath
            redrawMask()
        }

    private var scaleMatrix = Matrix()
    var minMaxSeekBarValue: Int = DEFAULT_SEEKBAR_MAX
        set(value) {
            field = value
            val most = 0.29999995f
            // Chosen so that radius equal to this value gives a scale of about 1.3. For example,
            // 200 gives a radiusScale of about 666.7, and radius 200 then yields 1 + 0.29999995.
            radiusScale = value / most
        }

    private var radiusScale = 100f

    init {
        // Configure paint objects
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        outlinePaint.apply {
            color = Color.GREEN
            strokeWidth = 5f
        }

        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Updates the matrix used to display the result bitmap
     */
    private fun updateDisplayMatrix() {
        imageBitmap?.let { bitmap ->
            val source = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            val target = RectF(0f, 0f, width.toFloat(), height.toFloat())
            displayMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER)
        }
    }

    /**
     * Redraws the mask and outline on the result bitmap
     */
    private fun redrawMask() {
        // Clearing first means the path is drawn onto transparent pixels. With the default fill
        // style the path area becomes opaque, and the SRC_IN draw below keeps face pixels only
        // there.
        imageBitmap?.eraseColor(Color.TRANSPARENT)

        maskCanvas?.apply {
            drawPath(maskPath, outlinePaint)
            // maskCanvas exists only after loadFace, which also sets faceBitmap. Before loading,
            // this block is skipped.
            drawBitmap(faceBitmap!!, faceMatrix, maskPaint)
        }

        invalidate()
    }

    /**
     * Checks if required bitmaps are initialized
     */
    fun isReady(): Boolean {
        return imageBitmap != null && faceBitmap != null
    }

    /**
     * Loads a face image and initializes all required graphics objects
     */
    fun loadFace(faceBitmap: Bitmap, facePath: Path) {
        // Initialize bitmaps
        imageBitmap = Bitmap.createBitmap(faceBitmap.width, faceBitmap.height, faceBitmap.config!!)
        maskCanvas = Canvas(imageBitmap!!)
        this.faceBitmap = faceBitmap

        val bounds = RectF()
        facePath.computeBounds(bounds, true)
        centerX = bounds.centerX()
        centerY = bounds.centerY()

        // Set up initial path
        maskPath = facePath
        // Both names refer to the same Path object. The radius setter transforms only copies, so
        // originalPath keeps the unscaled shape.
        originalPath = facePath

        updateDisplayMatrix()
        redrawMask()
    }

    /**
     * Creates a bitmap with the mask drawn onto it
     * @return A new bitmap with the mask, or null if no face bitmap is loaded
     */
    fun getFaceMaskBitmap(): Bitmap? {
        faceBitmap?.let { face ->
            val result = Bitmap.createBitmap(face.width, face.height, face.config!!)
            result.eraseColor(Color.GREEN)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLUE
                strokeWidth = 5f
                // DST_OUT clears the green destination wherever the path is drawn, so the result
                // is transparent inside maskPath and green outside it.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            }
            val canvas = Canvas(result)
            canvas.drawPath(maskPath, paint)
            return result
        }
        return null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        imageBitmap?.let { bitmap ->
            canvas.drawBitmap(bitmap, displayMatrix, bitmapPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Log.d(TAG, "onSizeChanged")
        updateDisplayMatrix()
        invalidate()
    }
}
