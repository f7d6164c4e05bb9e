package com.misaza.lib.facedetection

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import model.DetectedFace
import kotlin.math.sqrt

/**
 * Shows the image with its detected face boxes. A tap selects a face. Two fingers pan and zoom
 * when the mode is ZOOM, or when enableZoom is set.
 */
class AutoFaceCutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    companion object {
        /**
         * Screen pixels of the image that clamping keeps inside the view on each axis. The image
         * can never be pushed fully off-screen.
         */
        private const val FOCUS_OFFSET = 100f
        /**
         * Integer percent. A 200 px wide face gets 20 px added on each side, so the crop is 240 px
         * wide.
         */
        private const val FACE_MARGIN_PERCENT = 10 // Margin around selected face for cropping
    }

    enum class InteractionMode {
        SELECT,
        ZOOM
    }

    enum class ZoomMode {
        DRAG,
        PINCH
    }

    /**
     * Holds gesture anchors in screen coordinates. The start point is the drag origin for one
     * finger and the pinch midpoint for two.
     */
    private class TouchState {
        private val startPoint = PointF()
        private val midPoint = PointF()
        private var spacing = 1f

        fun getStartPoint(): PointF = startPoint

        fun getMidPoint(): PointF = midPoint

        fun getSpacing(): Float = spacing

        fun setSpacing(newSpacing: Float) {
            spacing = newSpacing
        }

        /**
         * Needs at least two pointers. Writes into the given PointF and returns it, so nothing is
         * allocated per move event.
         */
        fun computeMidPoint(midPoint: PointF, event: MotionEvent): PointF {
            val x = event.getX(0) + event.getX(1)
            val y = event.getY(0) + event.getY(1)
            midPoint.set(x / 2, y / 2)
            return midPoint
        }

        /**
         * Pointers at (0,0) and (30,40) give 50. With fewer than two pointers this returns 0,
         * which falls under the 10 px threshold callers use.
         */
        fun computeSpacing(event: MotionEvent): Float {
            return try {
                val x = event.getX(0) - event.getX(1)
                val y = event.getY(0) - event.getY(1)
                sqrt(x * x + y * y)
            } catch (e: Exception) {
                0f
            }
        }
    }

    interface OnEventListener

    // Matrix and image transformation state
    var imageMatrixValues = FloatArray(9)
    /**
     * Snapshot taken at gesture start. Each move rebuilds from it, so offsets are totals since the
     * start and never accumulate per event.
     */
    private val imageMatrix = Matrix()
    private val savedMatrix = Matrix()
    private val pinchState = TouchState()

    // Zoom/scale limits
    private var minScale = 0f
    /**
     * Both stay 0 until fitImageToView has run. clampImageMatrix skips scale limits while they are
     * 0.
     */
    private var maxScale = 0f

    // Paint objects
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var selectedPaint: Paint

    // Bitmap data
    var imageBitmap: Bitmap? = null
    /**
     * Stays identity. The image transform is applied to the canvas in onDraw, so the bitmap and
     * face boxes share one transform.
     */
    private val drawMatrix = Matrix()

    // Face data
    var faces: List<DetectedFace> = emptyList()
        set(value) {
            field = value
            invalidate()
        }
    var selectedFace: DetectedFace? = null

    // Translation and scale values from matrix
    private var translateX = 0f
    /**
     * Cached from imageMatrix by readMatrixValues. onDraw uses only these, so every matrix change
     * must be followed by readMatrixValues to show up.
     */
    private var translateY = 0f
    private var scale = 0f

    // Bounds for translation clamping
    private var minTranslateX = 0f
    /**
     * Negated bitmap size in unscaled pixels. The clamp multiplies it by the current scale.
     */
    private var minTranslateY = 0f
    private var viewWidth = 0f
    private var viewHeight = 0f

    // Focus points for touch handling
    private var focusX = 0f
    /**
     * Last touch mapped into bitmap coordinates by mapToImage. Face hit-testing uses these.
     */
    private var focusY = 0f
    private var prevFocusX = 0f
    private var prevFocusY = 0f

    // Interaction state
    private var interactionMode = InteractionMode.SELECT
    var zoomMode = ZoomMode.DRAG
    /**
     * A pinch started outside ZOOM switches to ZOOM temporarily. The mode stored here is restored
     * when the last finger lifts.
     */
    private var previousMode: InteractionMode? = null
    var enableZoom = false
    private var pendingRestore = false

    // Initialize
    init {
        facePaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 5f
            color = ResourcesCompat.getColor(resources, R.color.face_border, null)
        }

        selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 10f
            color = ResourcesCompat.getColor(resources, R.color.selected_face_border, null)
        }

        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Fits the image to the view bounds while maintaining aspect ratio.
     * Calculates appropriate scale limits for zoom and pan.
     */
    private fun fitImageToView() {
        // Before layout, width and height are 0. onSizeChanged calls this again once the real size
        // is known.
        imageBitmap?.let { bitmap ->
            val source = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            val target = RectF(0f, 0f, width.toFloat() - 0f, height.toFloat() - 0f)

            // A 2000x1000 bitmap in a 1000x1000 view gets scale 0.5 and translateY 250, centring
            // it vertically.
            imageMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER)

            val currentScale = readMatrixValues()

            // Set scale limits
            minScale = currentScale / 1.9f
            maxScale = currentScale * 4f

            // Set translation bounds
            minTranslateX = -bitmap.width.toFloat()
            minTranslateY = -bitmap.height.toFloat()
            viewWidth = width.toFloat()
            viewHeight = height.toFloat()
        }
    }

    /**
     * Reads current scale and translation values from the image matrix.
     * @return Current scale factor
     */
    private fun readMatrixValues(): Float {
        // Only MSCALE_X is read. This matrix only receives uniform scales and translations, so the
        // X and Y scales are equal.
        imageMatrix.getValues(imageMatrixValues)
        translateX = imageMatrixValues[Matrix.MTRANS_X]
        translateY = imageMatrixValues[Matrix.MTRANS_Y]
        scale = imageMatrixValues[Matrix.MSCALE_X]
        return scale
    }

    /**
     * Draws all detected face rectangles on the canvas.
     * Selected face is drawn with different color.
     */
    private fun drawFaces(canvas: Canvas) {
        // Draw unselected faces
        faces.forEach { face ->
            val faceRect = RectF(face.bounds)
            canvas.drawRoundRect(
                faceRect,
                faceRect.width() / 10f,
                faceRect.height() / 10f,
                facePaint
            )
        }

        // Draw selected face on top
        selectedFace?.let { face ->
            val faceRect = RectF(face.bounds)
            canvas.drawRoundRect(
                faceRect,
                faceRect.width() / 10f,
                faceRect.height() / 10f,
                selectedPaint
            )
        }
    }

    /**
     * Draws the main image bitmap on the canvas.
     */
    private fun drawImage(canvas: Canvas) {
        imageBitmap?.let { bitmap ->
            canvas.drawBitmap(bitmap, drawMatrix, imagePaint)
        }
    }

    /**
     * Constrains image matrix values so the image stays between the minimum and maximum scale
     * and cannot be moved too far out of the view.
     */
    private fun clampImageMatrix() {
        var updateMatrix = false

        // Get current matrix values
        imageMatrix.getValues(imageMatrixValues)

        // Scale limits
        if (minScale > 0f && maxScale > 0f) {
            val clampedScale = imageMatrixValues[Matrix.MSCALE_X].coerceIn(minScale, maxScale)
            if (imageMatrixValues[Matrix.MSCALE_X] != clampedScale) {
                // Scales around the last pinch midpoint, so the point under the fingers stays put.
                val factor = clampedScale / imageMatrixValues[Matrix.MSCALE_X]
                imageMatrixValues[Matrix.MSCALE_X] = clampedScale
                imageMatrixValues[Matrix.MSCALE_Y] = clampedScale
                imageMatrixValues[Matrix.MTRANS_X] = pinchState.getMidPoint().x - (pinchState.getMidPoint().x - imageMatrixValues[Matrix.MTRANS_X]) * factor
                imageMatrixValues[Matrix.MTRANS_Y] = pinchState.getMidPoint().y - (pinchState.getMidPoint().y - imageMatrixValues[Matrix.MTRANS_Y]) * factor
                updateMatrix = true
            }
            if (updateMatrix) {
                imageMatrix.setValues(imageMatrixValues)
                readMatrixValues()
            }
        }
        // Translation limits
        var isTranslateXUpdated = false
        var isTranslateYUpdated = false

        imageMatrix.getValues(imageMatrixValues)
        if (imageBitmap != null) {
            // Calculate current translation bounds based on scaled image
            val currentMinTranslateX = minTranslateX * imageMatrixValues[Matrix.MSCALE_X] + FOCUS_OFFSET
            val currentMinTranslateY = minTranslateY * imageMatrixValues[Matrix.MSCALE_Y] + FOCUS_OFFSET
            val currentMaxTranslateX = viewWidth - FOCUS_OFFSET
            val currentMaxTranslateY = viewHeight - FOCUS_OFFSET
            // Check and set X translation limits
            if (imageMatrixValues[Matrix.MTRANS_X] < currentMinTranslateX) {
                imageMatrixValues[Matrix.MTRANS_X] = currentMinTranslateX
                isTranslateXUpdated = true
            }
            if (imageMatrixValues[Matrix.MTRANS_Y] < currentMinTranslateY) {
                imageMatrixValues[Matrix.MTRANS_Y] = currentMinTranslateY
                isTranslateYUpdated = true
            }
            // The max checks run after the min checks, so the max bound wins if the two conflict.
            if (imageMatrixValues[Matrix.MTRANS_X] > currentMaxTranslateX) {
                imageMatrixValues[Matrix.MTRANS_X] = currentMaxTranslateX
                isTranslateXUpdated = true
            }
            if (imageMatrixValues[Matrix.MTRANS_Y] > currentMaxTranslateY) {
                imageMatrixValues[Matrix.MTRANS_Y] = currentMaxTranslateY
                isTranslateYUpdated = true
            }

            if (isTranslateXUpdated || isTranslateYUpdated) {
                imageMatrix.setValues(imageMatrixValues)
                readMatrixValues()
            }
        }
    }

    /**
     * Initiates drag operation based on current interaction mode.
     * @param event The motion event that started the drag
     */
    private fun beginDrag(event: MotionEvent) {
        // Convert touch coordinates to image coordinates
        mapToImage(event.x, event.y)
        savedMatrix.set(imageMatrix)

        when (interactionMode) {
            InteractionMode.ZOOM -> {
                // Store starting point for drag
                pinchState.getStartPoint().set(event.x, event.y)
            }
            else -> {
                // Default case - nothing to do
            }
        }
    }

    /**
     * Continues drag operation with current touch position.
     * @param event The current motion event during drag
     */
    private fun continueGesture(event: MotionEvent) {
        // Handle different touch modes based on current interaction mode
        when (interactionMode) {
            InteractionMode.ZOOM -> {
                // Process drag or pinch gesture based on number of touch points
                when (zoomMode) {
                    ZoomMode.DRAG -> {
                        // Apply single touch drag transformation
                        imageMatrix.set(savedMatrix)
                        val translateX = event.getX(0) - pinchState.getStartPoint().x
                        val translateY = event.getY(0) - pinchState.getStartPoint().y
                        imageMatrix.postTranslate(translateX, translateY)
                        readMatrixValues()
                    }

                    ZoomMode.PINCH -> {
                        // Apply multi-touch zoom and pan
                        val currentSpacing = pinchState.computeSpacing(event)
                        // Finger spacing of 10 px or less is ignored. Otherwise the ratio is
                        // taken: spacing 100 at start and 150 now zooms 1.5x about the starting
                        // midpoint.
                        if (currentSpacing > 10f) {
                            imageMatrix.set(savedMatrix)
                            val scale = currentSpacing / pinchState.getSpacing()
                            imageMatrix.postScale(
                                scale,
                                scale,
                                pinchState.getStartPoint().x,
                                pinchState.getStartPoint().y
                            )

                            // Handle translation after zooming
                            pinchState.computeMidPoint(pinchState.getMidPoint(), event)
                            imageMatrix.postTranslate(
                                pinchState.getMidPoint().x - pinchState.getStartPoint().x,
                                pinchState.getMidPoint().y - pinchState.getStartPoint().y
                            )
                            readMatrixValues()
                        }
                    }
                }
            }

            else -> {
                // Default case - select mode has no drag functionality
            }
        }
    }

    /**
     * Initializes pinch zoom operation when second finger touches the screen
     * @param event The current motion event during pinch
     */
    private fun beginPinch(event: MotionEvent) {
        // Track distance between pinch points
        pinchState.getStartPoint().set(event.getX(event.pointerCount - 1), event.getY(event.pointerCount - 1))
        pinchState.setSpacing(pinchState.computeSpacing(event))

        // Only enable zoom if fingers are far enough apart
        if (pinchState.getSpacing() > 10f) {
            savedMatrix.set(imageMatrix)
            pinchState.computeMidPoint(pinchState.getMidPoint(), event)
            pinchState.getStartPoint().set(pinchState.getMidPoint().x, pinchState.getMidPoint().y)

            if (interactionMode == InteractionMode.ZOOM) {
                // If already in zoom mode, switch to pinch submode
                if (zoomMode != ZoomMode.PINCH) zoomMode = ZoomMode.PINCH
            } else if (enableZoom) {
                // If zoom is enabled but not currently active, enter zoom mode
                pendingRestore = true
                previousMode = interactionMode
                setInteractionMode(InteractionMode.ZOOM, false)
                zoomMode = ZoomMode.PINCH
            }
        }
    }

    /**
     * Handles touch end events to select faces or clamp image bounds.
     * @param event The motion event that ended the touch
     */
    private fun endTouch(event: MotionEvent) {
        mapToImage(event.x, event.y)

        when (interactionMode) {
            // Both ACTION_UP and ACTION_POINTER_UP select the face under the mapped touch point.
            InteractionMode.SELECT -> selectFaceAtFocus(event)

            InteractionMode.ZOOM -> {
                when {
                    // When last finger is lifted, restore mode and clamp matrix
                    event.pointerCount == 1 -> {
                        if (pendingRestore) {
                            setInteractionMode(previousMode, false)
                            pendingRestore = false
                        }
                        clampImageMatrix()
                    }

                    // When one of two fingers is lifted, return to drag mode
                    event.pointerCount == 2 -> {
                        savedMatrix.set(imageMatrix)
                        // actionIndex is the lifting pointer, so the other index is the finger
                        // that stays. The drag continues from where that finger is.
                        val index = if (event.actionIndex == 0) 1 else 0
                        pinchState.getStartPoint().set(event.getX(index), event.getY(index))
                        zoomMode = ZoomMode.DRAG
                    }
                }
            }
        }
    }

    /**
     * Selects a face at the current focus point.
     * @param event The motion event that triggered face selection
     */
    private fun selectFaceAtFocus(event: MotionEvent) {
        selectFaceAt(focusX, focusY)
    }

    /**
     * The first face in list order containing the point wins. A miss keeps the previous selection.
     */
    private fun selectFaceAt(x: Float, y: Float) {
        faces.forEach { face ->
            val faceRect = RectF(face.bounds)
            if (faceRect.contains(x, y)) {
                selectedFace = face
                invalidate()
                return
            }
        }
    }

    /**
     * Inverse of screenX = imageX * scale + translateX. With scale 0.5 and translateX 100, screen
     * 300 maps to 400.
     */
    private fun mapToImage(x: Float, y: Float) {
        val imageX = x * (1 / scale) - translateX / scale
        val imageY = y * (1 / scale) - translateY / scale
        prevFocusX = focusX
        prevFocusY = focusY
        focusX = imageX
        focusY = imageY
    }

    /**
     * A null mode leaves the current mode unchanged.
     */
    private fun setInteractionMode(mode: InteractionMode?, notify: Boolean) {
        if (mode != null && interactionMode != mode) {
            interactionMode = mode
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Translate then scale is the same as the matrix [scale, 0, translateX; 0, scale,
        // translateY].
        canvas.translate(translateX, translateY)
        canvas.scale(scale, scale)
        drawImage(canvas)
        drawFaces(canvas)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImageToView()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on ACTION_DOWN means this view receives no further events for that
        // gesture.
        if (imageBitmap == null) return false
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> beginDrag(event)
            MotionEvent.ACTION_POINTER_DOWN -> beginPinch(event)
            MotionEvent.ACTION_MOVE -> continueGesture(event)
            MotionEvent.ACTION_UP -> endTouch(event)
            MotionEvent.ACTION_POINTER_UP -> endTouch(event)
        }
        invalidate()
        return true
    }

    /**
     * Refits the new image, which discards any current zoom and pan.
     */
    fun setImage(imageBitmap: Bitmap) {
        this.imageBitmap = imageBitmap
        fitImageToView()
        invalidate()
    }

    fun setOnEventListener(listener: OnEventListener?) {

    }

    /**
     * Crops the selected face plus margin at bitmap resolution. Returns null without a selection
     * or an image.
     */
    fun getSelectedFaceBitmap(): Bitmap? {
        val face = selectedFace
        val image = imageBitmap
        if (face == null || image == null) return null

        // Add margin around face rectangle
        val faceRect = Rect(face.bounds)
        // Bounds (100,100,300,300) become (80,80,320,320). The margin can extend past the bitmap
        // edges.
        faceRect.inset(
            -(faceRect.width() * FACE_MARGIN_PERCENT / 100),
            -(faceRect.height() * FACE_MARGIN_PERCENT / 100)
        )

        // Create bitmap with face dimensions
        val resultBitmap = Bitmap.createBitmap(
            faceRect.width(),
            faceRect.height(),
            image.config!!
        )

        // Setup canvas and transformation
        val canvas = Canvas(resultBitmap)
        val transformMatrix = Matrix()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Set transformation from face rect to bitmap bounds
        transformMatrix.setRectToRect(
            RectF(faceRect),
            RectF(
                0f, 0f,
                resultBitmap.width.toFloat(),
                resultBitmap.height.toFloat()
            ),
            Matrix.ScaleToFit.CENTER
        )

        // Draw face region to bitmap
        resultBitmap.eraseColor(Color.TRANSPARENT)
        canvas.drawBitmap(image, transformMatrix, paint)

        return resultBitmap
    }
}
