/*
 * Lets a user erase the background of a bitmap by touch and save the result. The photo is drawn
 * under an ARGB mask: painted mask pixels hide the photo when the mask is drawn back with a
 * DST_OUT paint, and repair strokes clear mask pixels to bring the photo back. Each committed
 * brush stroke, magic fill or segmentation mask becomes an EditStep on an undo stack. The mask is
 * rebuilt by replaying that stack, so undo and redo only move steps between two deques and then
 * redraw. Touches are turned from screen to image coordinates through imageMatrix, whose
 * translation and scale are cached in fields that onDraw and the cursor math read. setImage must
 * run before any mask edit, since it creates the mask bitmaps and their canvases.
 */
package com.misaza.lib.bgeraser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;

import core.DialogStyles;
import core.EditStep;
import core.EraserColors;
import core.EraserStrings;

import app.helpers.Analytics;
import app.helpers.CrashHandler;

import segmentation.Segmenter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

import static android.graphics.PorterDuff.Mode.DST_OUT;
import static android.graphics.PorterDuff.Mode.SCREEN;
import static android.graphics.PorterDuff.Mode.SRC_OVER;

/**
 * Strokes, fills and cursor points are stored in image pixels. Only raw MotionEvent values and
 * translateX/translateY are in screen pixels.
 */
public class EraserView extends View {
    /**
     * Press time in milliseconds that decides, when a second finger lands, whether the stroke so
     * far is committed or dropped; see onSecondPointerDown.
     */
    public static int holdThresholdMillis = 300;
    /**
     * Mask the size of sourceBitmap; wherever it has paint, the photo is hidden on screen.
     * redrawLayers rebuilds it from undoStack, and drawMask also paints into it live during a
     * stroke.
     */
    public Bitmap eraseMask;
    public Bitmap sourceBitmap;
    /**
     * Starts in ZOOM, so touches pan and pinch until a caller picks an erase mode.
     */
    public EraseMode eraseMode = EraseMode.ZOOM;
    public GestureMode gestureMode = GestureMode.DRAG;
    /**
     * Cursor radii in screen pixels, before the 1.6 factor applied by getCursorDrawRadius and
     * updateStrokeWidth. manualRadius serves both MANUAL_ERASE and REPAIR.
     */
    public float manualRadius = 40f;
    public float magicRadius = 40f;
    /**
     * Scratch buffer reused by every Matrix.getValues call; its contents are only meaningful right
     * after such a call.
     */
    final float[] matrixValues = new float[9];
    /**
     * Steps are added at the tail and taken from the tail, so each deque acts as a stack, while
     * redrawLayers can still iterate undoStack from oldest to newest.
     */
    private final Deque<EditStep> undoStack = new ArrayDeque<>();
    private final Deque<EditStep> redoStack = new ArrayDeque<>();
    private final Context context;
    /**
     * Cached translation and scale of imageMatrix, refreshed only by readMatrixValues; onDraw and
     * every coordinate conversion read these fields, not the matrix.
     */
    private float translateX;
    private float translateY;
    private float scale;
    /**
     * Stroke in progress, in image coordinates. After each commit it is replaced by a new Path,
     * because the committed one was handed to its EditStep.
     */
    private Path strokePath;
    private Paint strokePaint;
    private Canvas maskCanvas;
    private Paint cursorStrokePaint;
    private Paint cursorDotPaint;
    private Paint cursorRingPaint;
    private Paint bitmapPaint;
    private Paint erasePaint;
    private Matrix imageMatrix;
    /**
     * Copy of imageMatrix taken when a gesture starts. Drag and pinch recompute from it on every
     * move, so changes do not pile up.
     */
    private Matrix savedMatrix;
    /**
     * Previous and current erase points in image pixels. The current point sits cursorOffset
     * screen pixels above the finger.
     */
    private float prevX;
    private float prevY;
    private float curX;
    private float curY;
    /**
     * Image-space Y of the finger itself; the target dot below the cursor ring is drawn there.
     */
    private float offsetY;
    private long downTime;
    /**
     * Collects the flood fills of the current magic gesture until finishMagicErase commits them
     * and allocates a new bitmap.
     */
    private Bitmap magicMask;
    private Canvas magicCanvas;
    private Matrix identityMatrix;
    private Paint magicPaint;
    /**
     * Scratch bitmap for a single floodFill call; it is cleared before each fill.
     */
    private Bitmap floodBitmap;
    /**
     * Zoom limits and pan bounds, set by fitImageToView and enforced by clampMatrix when the last
     * finger lifts.
     */
    private float minScale;
    private float maxScale;
    private float minTransX;
    private float minTransY;
    private float maxTransX;
    private float maxTransY;
    /**
     * Largest allowed difference on each ARGB channel, in units from 0 to 255, between a filled
     * pixel and the seed pixel.
     */
    private int magicThreshold = 10;
    private TouchTracker touchTracker = new TouchTracker();
    /**
     * Set when a pinch interrupts an erase mode, so the final finger lift can switch back to
     * modeBeforePinch.
     */
    private boolean modeChanged = false;
    private EraseMode modeBeforePinch;
    private String saveDir;
    private String filePrefix;
    private EraserListener listener;
    private Segmenter segmenter;
    /**
     * Distance in screen pixels between the finger and the erase point above it. At 1 or less, the
     * target dot is not drawn.
     */
    private float cursorOffset = 300;

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * Creates the paints and matrices once. erasePaint uses DST_OUT, so wherever eraseMask is
     * opaque the photo beneath is removed from the view. magicPaint and strokePaint paint opaque
     * green into the mask, and only their alpha matters to DST_OUT.
     */
    private void initPaints() {
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        identityMatrix = new Matrix();
        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint.setXfermode(new PorterDuffXfermode(DST_OUT));
        magicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        magicPaint.setDither(true);
        magicPaint.setColor(Color.GREEN);
        magicPaint.setXfermode(new PorterDuffXfermode(SRC_OVER));
        cursorStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorStrokePaint.setStyle(Paint.Style.STROKE);
        cursorStrokePaint.setColor(getResources().getColor(EraserColors.cursorColor));
        cursorStrokePaint.setStrokeWidth(3);
        cursorRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorRingPaint.setStyle(Paint.Style.STROKE);
        cursorRingPaint.setColor(getResources().getColor(EraserColors.ringColor));
        cursorRingPaint.setStrokeWidth(3);
        strokePath = new Path();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.GREEN);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        cursorDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorDotPaint.setColor(getResources().getColor(EraserColors.cursorColor));

        // A hardware layer gives the view its own offscreen buffer, so the DST_OUT and SCREEN
        // blends work on the photo drawn in this view.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * set background photo to erase.
     *
     * @param doSegmentation mask should be initialized with this image or not
     */
    public void setImage(Bitmap bitmap, boolean doSegmentation) {
        // Allocates three transparent ARGB bitmaps the size of the photo. Earlier bitmaps are
        // replaced by assignment, and the undo and redo stacks are not touched here.
        sourceBitmap = bitmap;
        eraseMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(eraseMask);
        magicMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        magicCanvas = new Canvas(magicMask);
        floodBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // If the view is not laid out yet, onSizeChanged runs this fit again with the real size.
        fitImageToView();
        invalidate();

        // Segmentation adds its mask as an undo step once its callback runs.
        if (doSegmentation) {
            runSegmentation(bitmap);
        }
    }

    /**
     * Initially change mask.
     */
    public void setImageMaskBitmap(Bitmap maskBitmap) {
        // The supplied mask becomes an ordinary undo step. It is drawn with magicPaint, so its
        // alpha hides the photo just as a magic fill does. maskCanvas must already exist, which
        // setImage guarantees.
        pushUndo(new EditStep(maskBitmap, magicPaint));
        invalidate();

        // Any new step discards the redo history, which is why the listener is given 0 redo steps.
        if (!redoStack.isEmpty()) {
            EditStep.clearAll(redoStack);
        }

        if (listener != null) {
            listener.onHistoryChanged(undoStack.size(), 0);
        }

        Analytics.logEventWithParams(context, "bgeraser_erase", new Analytics.EventParams()
                .putString("erase_mode", "INIT_MASK"));
    }

    /**
     * set threshold of magic eraser.
     */
    public void setMagicThreshold(int magicThreshold) {
        this.magicThreshold = magicThreshold;
    }

    /**
     * set listener for save progress or mode change
     */
    public void setOnEventListener(EraserListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the path at the last erase point and commits it, in the same sequence as
     * finishManualErase. The paint at that moment carries DST_OUT from setEraseMode, so replaying
     * this step clears mask pixels.
     */
    private void finishRepairStroke() {
        strokePath.lineTo(curX, curY);
        pushUndo(new EditStep(strokePath, strokePaint));
        // The step was built from the old Path and Paint, so both are replaced before the next
        // stroke instead of being reset in place.
        strokePath = new Path();
        resetStrokePaint();
        if (!redoStack.isEmpty()) {
            EditStep.clearAll(redoStack);
        }
        if (listener != null) {
            listener.onHistoryChanged(undoStack.size(), 0);
        }

        Analytics.logEvent(context, "bgeraser_repair");
    }

    /**
     * Copies the paint, so later width or mode changes do not reach the Paint object already given
     * to a step.
     */
    private void resetStrokePaint() {
        strokePaint = new Paint(strokePaint);
    }

    /**
     * recycle bitmaps, this may help to decrease memory usage.
     */
    private void recycleBitmaps() {
        // Each bitmap is recycled once and then nulled, so later code sees null rather than a
        // recycled bitmap.
        if (eraseMask != null) {

            if (!eraseMask.isRecycled()) {
                eraseMask.recycle();
            }
            eraseMask = null;
        }

        if (magicMask != null) {

            if (!magicMask.isRecycled()) {
                magicMask.recycle();
            }
            magicMask = null;
        }

        if (floodBitmap != null) {

            if (!floodBitmap.isRecycled()) {
                floodBitmap.recycle();
            }
            floodBitmap = null;
        }

        // History steps were built from bitmaps and paths, so both stacks are also passed to
        // EditStep.clearAll.
        EditStep.clearAll(undoStack);
        EditStep.clearAll(redoStack);
    }

    /**
     * Rebuilds eraseMask from nothing: it clears the mask to transparent, then replays every undo
     * step, oldest first, on maskCanvas. Order matters, because a repair step clears what earlier
     * erase steps painted. Example: after erase, repair, erase, undoing the last erase leaves only
     * the first erase minus the repaired area.
     */
    private void redrawLayers() {
        eraseMask.eraseColor(Color.TRANSPARENT);

        for (EditStep editStep : undoStack) {
            editStep.drawOn(maskCanvas);
        }
    }

    /**
     * Moves the newest step to redo, and redrawLayers in pushRedo rebuilds the mask without it.
     * With empty history it returns silently.
     */
    public void undo() {
        if (undoStack.isEmpty()) return;
        Analytics.logEvent(context, "bgeraser_undo");
        pushRedo(undoStack.pollLast());
        invalidate();
        if (listener != null) {
            listener.onHistoryChanged(undoStack.size(), redoStack.size());
        }
    }

    /**
     * Moves the most recently undone step back, and pushUndo replays it on top of the rest.
     */
    public void redo() {
        if (redoStack.isEmpty()) return;
        Analytics.logEvent(context, "bgeraser_redo");
        pushUndo(redoStack.pollLast());
        invalidate();
        if (listener != null) {
            listener.onHistoryChanged(undoStack.size(), redoStack.size());
        }
    }

    private void pushUndo(EditStep step) {
        undoStack.add(step);
        redrawLayers();
    }

    private void pushRedo(EditStep step) {
        redoStack.add(step);
        redrawLayers();
    }

    private void runSegmentation(Bitmap bitmap) {
        // The Segmenter is created once and reused for later images.
        if (segmenter == null) {
            segmenter = new Segmenter(context);
        }
        // The callback commits the returned mask as an undo step, in the same way
        // setImageMaskBitmap does, and returns Unit as the Kotlin function type requires.
        segmenter.segment(bitmap, (maskBitmap, error) -> {
            pushUndo(new EditStep(maskBitmap, magicPaint));
            invalidate();

            if (!redoStack.isEmpty()) {
                EditStep.clearAll(redoStack);
            }

            if (listener != null) {
                listener.onHistoryChanged(undoStack.size(), 0);
            }

            Analytics.logEventWithParams(context, "bgeraser_erase", new Analytics.EventParams()
                    .putString("erase_mode", "IMAGE_SEGMENTATION"));

            return Unit.INSTANCE;
        });
    }

    /**
     * Converts a screen point to image pixels by reversing onDraw's translate-then-scale: img =
     * (raw - translate) / scale. Example: with scale 2, translateX 100 and rawX 300, imgX is 100.
     * The erase point is then lifted by cursorOffset screen pixels, so with offset 300 and scale
     * 2, curY is 150 image pixels above the finger.
     */
    private void updateCursorPosition(float rawX, float rawY) {
        float invZoom = 1f / scale;
        float imgX = (rawX * invZoom) - (translateX / scale);
        float imgY = (rawY * invZoom) - (translateY / scale);

        prevX = curX;
        prevY = curY;
        curX = imgX;
        curY = imgY - (cursorOffset * invZoom);
        offsetY = imgY;
    }

    /**
     * Sets the stroke width to the cursor diameter in image pixels, so the drawn line matches the
     * ring. Example: radius 40 becomes 64 screen pixels, a diameter of 128, which at scale 2 is a
     * width of 64 image pixels that onDraw scales back to 128.
     */
    private void updateStrokeWidth() {
        float radiusPx = getActiveCursorRadius() * 1.6f;
        float sw = radiusPx * 2f * (1.0f / scale);
        strokePaint.setStrokeWidth(sw);
    }

    public int getActiveCursorRadius() {
        // Truncates to int. MAGIC_ERASE uses magicRadius; every other mode uses manualRadius.
        return (int) (eraseMode == EraseMode.MAGIC_ERASE ? magicRadius : manualRadius);
    }

    public void fitImageToView() {
        if (sourceBitmap == null) return;

        // Centres the photo with one uniform scale inside the view, less a 60-pixel margin on each
        // side, and bases the zoom limits on that fit. Example: a fit scale of 0.5 allows scales
        // from about 0.26 up to 2. minTransX/Y hold minus the bitmap size in image pixels, which
        // clampMatrix scales; maxTransX/Y hold the view size in screen pixels.
        RectF bitmapRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        RectF viewRect = new RectF(60, 60, getWidth() - 60, getHeight() - 60);
        imageMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);

        float fitScale = readMatrixValues();
        minScale = fitScale / 1.9f;
        maxScale = fitScale * 4f;
        minTransX = -sourceBitmap.getWidth();
        minTransY = -sourceBitmap.getHeight();
        maxTransX = getWidth();
        maxTransY = getHeight();
    }

    /**
     * Copies the matrix into the cached fields. MSCALE_X alone stands for the scale, because every
     * matrix change in this class scales X and Y equally. The scale is returned so fitImageToView
     * can derive limits from it.
     */
    private float readMatrixValues() {
        imageMatrix.getValues(matrixValues);
        translateX = matrixValues[Matrix.MTRANS_X];
        translateY = matrixValues[Matrix.MTRANS_Y];
        scale = matrixValues[Matrix.MSCALE_X];

        // Stroke width is in matrix scale space and will be scaled
        cursorStrokePaint.setStrokeWidth((1.0f / scale) * 3f);
        cursorRingPaint.setStrokeWidth((1.0f / scale) * 3f);
        return scale;
    }

    /**
     * Cursor ring radius in image pixels. After onDraw's canvas.scale it measures (radius + extra)
     * * 1.6 screen pixels at any zoom. Example: radius 40, extra 0 and scale 2 give 32 image
     * pixels, which is 64 on screen.
     */
    public float getCursorDrawRadius(float extra) {
        float radiusPx = getActiveCursorRadius() + extra;
        radiusPx *= 1.6f;
        float correction = 1.0f / scale;
        return radiusPx * correction;
    }

    // --- Drawing helpers ---

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Everything between save and restore is drawn in image coordinates: first the photo, then
        // the mask over it, then the cursor on top.
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);

        drawImage(canvas);
        drawMask(canvas);
        drawModeOverlay(canvas);

        canvas.restore();
    }

    private void drawImage(Canvas canvas) {
        if (sourceBitmap == null) return;
        canvas.drawBitmap(sourceBitmap, identityMatrix, bitmapPaint);
    }

    private void drawMask(Canvas canvas) {
        if (maskCanvas == null) return;

        // The live stroke or magic fill is painted into eraseMask on each frame, so it shows
        // before it is committed. At commit, redrawLayers rebuilds the mask from history.
        switch (eraseMode) {
            case MANUAL_ERASE:
            case REPAIR:
                maskCanvas.drawPath(strokePath, strokePaint);
                break;
            case MAGIC_ERASE:
                // magicMask holds every fill of the gesture so far, so drawing it each frame keeps
                // the mask in step with the fills.
                maskCanvas.drawBitmap(magicMask, identityMatrix, magicPaint);
        }

        // erasePaint decides how the mask meets the photo. With DST_OUT it removes the photo under
        // mask pixels. In REPAIR it is SCREEN at alpha 130, showing the erased area as a
        // translucent overlay.
        canvas.drawBitmap(eraseMask, identityMatrix, erasePaint);
    }

    private void drawModeOverlay(Canvas canvas) {
        // ZOOM matches no case, so no cursor is drawn while panning.
        switch (eraseMode) {
            case MANUAL_ERASE:
            case REPAIR:
                drawManualCursor(canvas);
                break;
            case MAGIC_ERASE:
                drawMagicCursor(canvas);
                break;
        }
    }

    /**
     * The rings sit at the erase point (curX, curY); the dot marks the finger at offsetY below
     * them.
     */
    private void drawManualCursor(Canvas canvas) {
        // ring
        canvas.drawCircle(curX, curY, getCursorDrawRadius(0), cursorStrokePaint);
        // inner ring
        canvas.drawCircle(curX, curY, getCursorDrawRadius(-3), cursorRingPaint);
        // target position dot
        if (cursorOffset > 1) {
            canvas.drawCircle(curX, offsetY, getRingRadius(0), cursorDotPaint);
            canvas.drawCircle(curX, offsetY, getRingRadius(3), cursorRingPaint);
        }
    }

    /**
     * Same layout as the manual cursor, plus a centre dot, because a magic fill starts from the
     * single seed pixel at the ring's centre.
     */
    private void drawMagicCursor(Canvas canvas) {
        canvas.drawCircle(curX, curY, getCursorDrawRadius(0), cursorStrokePaint);

        // outer ring
        canvas.drawCircle(curX, curY, getCursorDrawRadius(3), cursorRingPaint);

        // center dot
        canvas.drawCircle(curX, curY, getRingRadius(0), cursorDotPaint);

        // target position dot
        if (cursorOffset > 1) {
            canvas.drawCircle(curX, offsetY, getRingRadius(0), cursorDotPaint);
            canvas.drawCircle(curX, offsetY, getRingRadius(3), cursorRingPaint);
        }
    }

    /**
     * get radius, for internal usage.
     */
    public float getRingRadius(float extra) {
        // A fixed 10 + extra screen pixels, converted to image pixels, so the dots keep their
        // on-screen size at any zoom.
        float radiusPx = 10 + extra;
        float correction = 1.0f / scale;

        return radiusPx * correction;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the masks and history when the view leaves the window; sourceBitmap is left alone.
        recycleBitmaps();
    }

    // --- Touch handling ---

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Refits on resize and places the cursor ring at the view centre. The finger point is set
        // cursorOffset below the centre, so the lifted erase point lands exactly there.
        fitImageToView();
        updateCursorPosition(w / 2f, h / 2f + cursorOffset);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the press means no further events of that gesture reach the view.
        if (sourceBitmap == null) return false;

        // ACTION_MASK strips the pointer index, so presses and lifts of extra fingers match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                onTouchDown(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                onSecondPointerDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onTouchMove(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                onTouchUp(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // A lift of one of several fingers goes to the same handler; onTouchUp tells the
                // cases apart by pointer count.
                onTouchUp(event);
                break;
            }
        }
        // Every handled event redraws, because the cursor, stroke or view position may have
        // changed.
        invalidate();
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        // Records the press time for the hold test in onSecondPointerDown and saves the matrix as
        // the base for a drag. In erase and repair modes the path starts at the lifted erase
        // point, not at the finger.
        downTime = SystemClock.uptimeMillis();
        updateCursorPosition(event.getX(), event.getY());
        savedMatrix.set(imageMatrix);

        if (eraseMode == EraseMode.ZOOM) {
            touchTracker.lastPoint.set(event.getX(), event.getY());
        } else if (eraseMode == EraseMode.MANUAL_ERASE || eraseMode == EraseMode.REPAIR) {
            strokePath.moveTo(curX, curY);
        }
    }

    // --- Drag / Pinch ---

    private void onTouchMove(MotionEvent event) {
        if (eraseMode == EraseMode.ZOOM) {
            switch (gestureMode) {
                case DRAG: {
                    // Dragging restarts from savedMatrix and adds the total finger offset since
                    // the press, so rounding errors do not build up over many moves.
                    imageMatrix.set(savedMatrix);
                    float dx = event.getX(0) - touchTracker.lastPoint.x;
                    float dy = event.getY(0) - touchTracker.lastPoint.y;
                    imageMatrix.postTranslate(dx, dy);
                    readMatrixValues();
                    break;
                }
                case PINCH: {
                    // Scales by the ratio of the current finger spacing to the starting spacing,
                    // around the starting midpoint, then shifts by how far the midpoint has moved.
                    // Example: spacing 200 at the start and 300 now gives a factor of 1.5.
                    // Spacings of 10 pixels or less are skipped, which also covers spacing
                    // returning 0.
                    float newSpacing = touchTracker.spacing(event);
                    if (newSpacing > 10f) {
                        imageMatrix.set(savedMatrix);
                        float scaleFactor = newSpacing / touchTracker.lastSpacing;
                        imageMatrix.postScale(scaleFactor, scaleFactor, touchTracker.lastPoint.x, touchTracker.lastPoint.y);
                        touchTracker.computeMidpoint(touchTracker.midPoint, event);
                        float transX = touchTracker.midPoint.x - touchTracker.lastPoint.x;
                        float transY = touchTracker.midPoint.y - touchTracker.lastPoint.y;
                        imageMatrix.postTranslate(transX, transY);
                        readMatrixValues();
                        // The stroke width is in image pixels, so it must follow the new scale.
                        updateStrokeWidth();
                    }
                    break;
                }
            }
        } else if (eraseMode == EraseMode.MANUAL_ERASE || eraseMode == EraseMode.REPAIR) {
            updateCursorPosition(event.getX(), event.getY());
            if (hasMovedBeyondSlop(event)) {
                // Adds a quadratic segment controlled by the previous point and ending midway
                // between the previous and current points, which smooths the line through the
                // sampled touches.
                strokePath.quadTo(prevX, prevY, (curX + prevX) / 2, (curY + prevY) / 2);
            }
        } else if (eraseMode == EraseMode.MAGIC_ERASE) {
            updateCursorPosition(event.getX(), event.getY());
            if (sourceBitmap == null) return;
            // The seed is the offset cursor point and must lie inside the mask bounds before the
            // fill.
            int seedX = (int) curX;
            int seedY = (int) curY;
            if (seedX < 0 || seedY < 0 || seedX >= eraseMask.getWidth() || seedY >= eraseMask.getHeight()) {
                return;
            }
            // floodBitmap is cleared so each move's fill stands alone. The results pile up in
            // magicMask until finishMagicErase commits them.
            floodBitmap.eraseColor(Color.TRANSPARENT);
            // The radius comes from the cursor ring in image pixels, so the fill stays inside the
            // ring as it is drawn.
            floodFill(sourceBitmap, floodBitmap, seedX, seedY, Color.GREEN, magicThreshold, (int) getCursorDrawRadius(0));
            // bitmapPaint uses the default SRC_OVER mode, so each new fill adds to the earlier
            // ones in magicMask.
            magicCanvas.drawBitmap(floodBitmap, 0, 0, bitmapPaint);
        }
    }

    /**
     * Returns false only when both axis differences are under 4 pixels.
     */
    private boolean hasMovedBeyondSlop(MotionEvent event) {
        float dx = Math.abs(event.getX() - curX);
        float dy = Math.abs(event.getY() - curY);
        return !(dx < 4 && dy < 4);
    }

    // --- Pinch start ---

    private void onSecondPointerDown(MotionEvent event) {
        // The newest pointer is stored first. Once the spacing exceeds 10 pixels it is replaced by
        // the two-finger midpoint, which is the pivot for the pinch scale.
        touchTracker.lastPoint.set(
                event.getX(event.getPointerCount() - 1),
                event.getY(event.getPointerCount() - 1)
        );
        touchTracker.lastSpacing = touchTracker.spacing(event);
        if (touchTracker.lastSpacing > 10f) {
            savedMatrix.set(imageMatrix);
            touchTracker.computeMidpoint(touchTracker.midPoint, event);
            touchTracker.lastPoint.set(touchTracker.midPoint.x, touchTracker.midPoint.y);
            // A second finger in an erase mode turns the gesture into a pinch. A press held longer
            // than holdThresholdMillis commits what was drawn so far. A shorter one counts as the
            // start of the pinch: the partial stroke or fill is dropped and the mask is rebuilt
            // without it. Example: with the 300 ms default, a second finger at 200 ms drops the
            // stroke.
            if (eraseMode != EraseMode.ZOOM) {
                modeChanged = true;
                modeBeforePinch = eraseMode;

                if (SystemClock.uptimeMillis() - downTime > holdThresholdMillis) {
                    switch (eraseMode) {
                        case MANUAL_ERASE:
                            finishManualErase();
                            break;
                        case MAGIC_ERASE:
                            finishMagicErase();
                            break;
                        case REPAIR:
                            finishRepairStroke();
                            break;
                    }
                } else {
                    switch (eraseMode) {
                        case MANUAL_ERASE:
                        case REPAIR:
                            strokePath = new Path();
                            break;
                        case MAGIC_ERASE:
                            magicMask.eraseColor(Color.TRANSPARENT);
                            break;
                    }

                    redrawLayers();
                }

                // With canTrack false, analytics and the ZOOM paint reset are skipped, so the
                // erase paints stay set for the return to modeBeforePinch. The listener still
                // hears of the switch.
                setEraseMode(EraseMode.ZOOM, false);
            } else if (gestureMode != GestureMode.PINCH) {
                Analytics.logEvent(context, "bgeraser_zoom");
            }
            this.gestureMode = GestureMode.PINCH;
        }
    }

    /**
     * Commits the current edit in erase modes. In ZOOM, the final lift restores a mode interrupted
     * by a pinch and clamps the view. Lifting one of two fingers instead continues as a drag with
     * the remaining finger, from a new matrix snapshot.
     */
    private void onTouchUp(MotionEvent event) {
        updateCursorPosition(event.getX(), event.getY());

        switch (eraseMode) {
            case MANUAL_ERASE:
                finishManualErase();
                break;
            case MAGIC_ERASE:
                finishMagicErase();
                break;
            case REPAIR:
                finishRepairStroke();
                break;
            case ZOOM: {
                if (event.getPointerCount() == 1) {
                    if (modeChanged) {
                        setEraseMode(modeBeforePinch, false);
                        modeChanged = false;
                        strokePath = new Path();
                    }

                    clampMatrix();
                } else if (event.getPointerCount() == 2) {
                    savedMatrix.set(imageMatrix);
                    // getActionIndex is the lifting pointer; with two pointers, the other index is
                    // the one still down.
                    int idx = event.getActionIndex() == 0 ? 1 : 0;
                    touchTracker.lastPoint.set(event.getX(idx), event.getY(idx));
                    gestureMode = GestureMode.DRAG;
                }
                break;
            }
        }
    }

    /**
     * First raises any scale below minScale, then keeps at least 100 screen pixels of photo inside
     * the view on each side. Example: a bitmap 1000 pixels wide at scale 0.5 gives minX -400, so
     * the photo's right edge stays at least 100 pixels right of the view's left edge.
     */
    private void clampMatrix() {
        imageMatrix.getValues(matrixValues);
        boolean needsClamp = false;

        if (minScale > 0f && maxScale > 0f) {
            if (matrixValues[Matrix.MSCALE_X] < minScale) {
                // Scales back up around the last pinch midpoint, so the point under the fingers stays put.
                float factor = minScale / matrixValues[Matrix.MSCALE_X];
                matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X] = minScale;
                // Example: scale 0.2 with minScale 0.25 gives factor 1.25; with midpoint x 500 and
                // translation 100, the new translation is 500 - 400 * 1.25 = 0.
                matrixValues[Matrix.MTRANS_X] = touchTracker.midPoint.x - (touchTracker.midPoint.x - matrixValues[Matrix.MTRANS_X]) * factor;
                matrixValues[Matrix.MTRANS_Y] = touchTracker.midPoint.y - (touchTracker.midPoint.y - matrixValues[Matrix.MTRANS_Y]) * factor;
                needsClamp = true;
            }

            if (needsClamp) {
                imageMatrix.setValues(matrixValues);
                readMatrixValues();
                updateStrokeWidth();
                needsClamp = false;
            }
        }

        // Reads the matrix again, because the scale step may have changed it.
        imageMatrix.getValues(matrixValues);
        if (sourceBitmap == null) return;
        float tolerance = 100f;
        float minX = minTransX * matrixValues[Matrix.MSCALE_X] + tolerance;
        float minY = minTransY * matrixValues[Matrix.MSCALE_Y] + tolerance;
        if (matrixValues[Matrix.MTRANS_X] < minX) {
            matrixValues[Matrix.MTRANS_X] = minX;
            needsClamp = true;
        }
        if (matrixValues[Matrix.MTRANS_Y] < minY) {
            matrixValues[Matrix.MTRANS_Y] = minY;
            needsClamp = true;
        }
        float maxX = maxTransX - tolerance;
        float maxY = maxTransY - tolerance;
        if (matrixValues[Matrix.MTRANS_X] > maxX) {
            matrixValues[Matrix.MTRANS_X] = maxX;
            needsClamp = true;
        }
        if (matrixValues[Matrix.MTRANS_Y] > maxY) {
            matrixValues[Matrix.MTRANS_Y] = maxY;
            needsClamp = true;
        }
        if (needsClamp) {
            imageMatrix.setValues(matrixValues);
            readMatrixValues();
        }
    }

    private void finishMagicErase() {
        pushUndo(new EditStep(magicMask, magicPaint));
        // The bitmap passed to the step is not reused: a new magicMask and canvas are allocated,
        // so the next gesture starts empty.
        magicMask = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        magicCanvas = new Canvas(magicMask);
        if (!redoStack.isEmpty()) {
            EditStep.clearAll(redoStack);
        }
        if (listener != null) {
            listener.onHistoryChanged(undoStack.size(), 0);
        }

        Analytics.logEventWithParams(context, "bgeraser_erase", new Analytics.EventParams()
                .putString("erase_mode", "MAGIC"));
    }

    private void finishManualErase() {
        // Commits with the current strokePaint, whose width and SRC_OVER mode were set by
        // updateStrokeWidth and setEraseMode.
        strokePath.lineTo(curX, curY);
        pushUndo(new EditStep(strokePath, strokePaint));
        strokePath = new Path();
        resetStrokePaint();
        if (!redoStack.isEmpty()) {
            EditStep.clearAll(redoStack);
        }
        if (listener != null) {
            listener.onHistoryChanged(undoStack.size(), 0);
        }

        Analytics.logEventWithParams(context, "bgeraser_erase", new Analytics.EventParams()
                .putString("erase_mode", "MANUAL"));
    }

    // --- Erase mode ---

    /**
     * set eraser mode: MAGIC_ERASE, MANUAL_ERASE, REPAIR, ZOOM.
     */
    public void setEraseMode(EraseMode eraseMode, boolean canTrack) {
        // Setting the current mode again does nothing, including no listener call.
        if (this.eraseMode == eraseMode) return;
        if (canTrack) {
            Analytics.logEventWithParams(context, "bgeraser_switch_mode", new Analytics.EventParams()
                    .putString("erase_mode", eraseMode.name()));
        }
        this.eraseMode = eraseMode;

        switch (eraseMode) {
            // Repair reverses the roles: strokes now clear mask pixels, and the mask is shown
            // through SCREEN at alpha 130 instead of cutting out the photo.
            case REPAIR:
                cursorStrokePaint.setColor(getResources().getColor(EraserColors.repairColor));
                cursorDotPaint.setColor(getResources().getColor(EraserColors.repairColor));
                strokePaint.setXfermode(new PorterDuffXfermode(DST_OUT));
                erasePaint.setXfermode(new PorterDuffXfermode(SCREEN));
                erasePaint.setAlpha(130);
                updateStrokeWidth();
                break;
            // An untracked switch to ZOOM, made by a pinch, leaves every paint unchanged. A
            // tracked switch falls through and restores the erase paints.
            case ZOOM:
                if (!canTrack) break;
            case MAGIC_ERASE:
            case MANUAL_ERASE:
                cursorStrokePaint.setColor(getResources().getColor(EraserColors.cursorColor));
                cursorDotPaint.setColor(getResources().getColor(EraserColors.cursorColor));
                strokePaint.setXfermode(new PorterDuffXfermode(SRC_OVER));
                erasePaint.setXfermode(new PorterDuffXfermode(DST_OUT));
                erasePaint.setAlpha(255);
                updateStrokeWidth();
                break;
        }

        if (listener != null) {
            listener.onModeChanged(eraseMode);
        }
        invalidate();
    }

    /**
     * Paints color into floodBitmap over the pixels joined to (x, y) whose channels each differ from
     * the seed's by at most threshold, within a disc of the given radius. Every parameter is in
     * image pixels.
     */
    private void floodFill(Bitmap sourceBitmap, Bitmap floodBitmap, int x, int y, int color, int threshold, int radius) {
        // Breadth-first fill over a window clipped to the bitmap around the seed. Example: x 10
        // and radius 40 in a wide bitmap give left 0 and w 51, clipped at the left edge.
        int left = Math.max(0, x - radius);
        int top = Math.max(0, y - radius);
        int w = Math.min(sourceBitmap.getWidth(), x + radius + 1) - left;
        int h = Math.min(sourceBitmap.getHeight(), y + radius + 1) - top;
        int[] src = new int[w * h];
        int[] out = new int[w * h];
        // out doubles as the visited set, so color must be non-zero. Each pixel is enqueued at
        // most once, so a queue of w * h slots is always enough.
        int[] queue = new int[w * h];
        sourceBitmap.getPixels(src, 0, w, left, top, w, h);
        // The seed pixel is always filled, whatever its colour. Every test compares against the
        // seed, not against the neighbour, so the accepted colour cannot drift along a gradient.
        int seed = src[(y - top) * w + (x - left)];
        int tail = 0;
        queue[tail++] = (y - top) * w + (x - left);
        out[queue[0]] = color;
        for (int head = 0; head < tail; head++) {
            int i = queue[head];
            // Left, right, up and down neighbours as window indices. -1 marks a side outside the
            // window, and i - w is negative on the top row, so the j < 0 test below rejects both
            // cases.
            int[] next = {i % w > 0 ? i - 1 : -1, i % w < w - 1 ? i + 1 : -1, i - w, i + w < w * h ? i + w : -1};
            for (int j : next) {
                int dx = j % w + left - x;
                int dy = j / w + top - y;
                // Pixels outside the disc are skipped even when they lie inside the square window.
                // Example: radius 40 rejects an offset of (30, 30), since 1800 is more than 1600.
                if (j < 0 || out[j] != 0 || dx * dx + dy * dy > radius * radius) continue;
                int c = src[j];
                // Threshold 10 accepts a channel difference of 10 and rejects 11.
                if (Math.abs(Color.alpha(c) - Color.alpha(seed)) > threshold
                        || Math.abs(Color.red(c) - Color.red(seed)) > threshold
                        || Math.abs(Color.green(c) - Color.green(seed)) > threshold
                        || Math.abs(Color.blue(c) - Color.blue(seed)) > threshold) continue;
                out[j] = color;
                queue[tail++] = j;
            }
        }
        // Only the window is written; the rest of floodBitmap keeps the transparent fill set by
        // the caller.
        floodBitmap.setPixels(out, 0, w, left, top, w, h);
    }

    public void setSavePath(String saveDir, String filePrefix) {
        // Directory and prefix that SaveTask uses to build the output file name.
        this.saveDir = saveDir;
        this.filePrefix = filePrefix;
    }

    /**
     * set cursor position offset.
     */
    public void setCursorOffset(float offset) {
        cursorOffset = offset;
        // offsetY is the finger position in image pixels, offset screen pixels below the ring,
        // matching updateCursorPosition.
        offsetY = curY + offset * (1.0f / scale);
        invalidate();
    }

    /**
     * set cursor radius.
     */
    public void setCursorRadius(float cursorRadius) {
        // Only the radius of the current mode changes; in ZOOM the call just redraws.
        switch (eraseMode) {
            case MANUAL_ERASE:
            case REPAIR:
                manualRadius = cursorRadius;
                updateStrokeWidth();
                break;
            case MAGIC_ERASE:
                magicRadius = cursorRadius;
                updateStrokeWidth();
                break;
        }

        invalidate();
    }

    /**
     * start to save erased image, showing a progress dialog.
     *
     * @param resultBitmap result photo after erasing
     */
    public void saveResult(Bitmap resultBitmap) {
        // After a successful write, resultBitmap is recycled; the view's own bitmaps and history
        // are recycled when it leaves the window.
        new SaveTask(this).execute(resultBitmap);
    }

    /**
     * DRAG pans with one finger and PINCH scales with two; the mode is only read while eraseMode
     * is ZOOM.
     */
    enum GestureMode {
        DRAG, PINCH
    }

    /**
     * ZOOM turns touches into pan and pinch; the other modes edit the mask.
     */
    enum EraseMode {
        MAGIC_ERASE, MANUAL_ERASE, REPAIR, ZOOM
    }

    /**
     * listener for progressBar and mode switches
     */
    public interface EraserListener {
        void onSaveStart();

        void onSaveFinished(File file);

        void onModeChanged(EraseMode eraseMode);

        void onHistoryChanged(int undoCount, int redoCount);
    }

    /**
     * Finger positions for drag and pinch, in screen pixels.
     */
    private static class TouchTracker {
        private PointF lastPoint = new PointF();
        private PointF midPoint = new PointF();
        private float lastSpacing = 1f;
        private float reservedFirst = 0f;
        private float reservedSecond = 0f;
        private float[] reservedValues = null;

        private PointF computeMidpoint(PointF result, MotionEvent event) {
            // Uses only pointers 0 and 1, so any further fingers are ignored.
            float midX = (event.getX(0) + event.getX(1)) / 2f;
            float midY = (event.getY(0) + event.getY(1)) / 2f;
            result.set(midX, midY);
            return result;
        }

        private float spacing(MotionEvent event) {
            float dx;
            float dy;
            // With fewer than two pointers, getX(1) may throw; that case is turned into spacing 0,
            // which callers skip through their 10-pixel test.
            try {
                dx = event.getX(0) - event.getX(1);
                dy = event.getY(0) - event.getY(1);
            } catch (Exception e) {
                return 0f;
            }
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
    }

    /**
     * Saves the result bitmap as PNG in the background.
     */
    private static class SaveTask extends AsyncTask<Bitmap, Void, File> {

        /**
         * Weak reference, so a running save does not by itself keep the view reachable.
         */
        private WeakReference<EraserView> viewRef;
        private ProgressDialog progressDialog;

        SaveTask(EraserView eraserView) {
            viewRef = new WeakReference<>(eraserView);
        }

        @Override
        protected File doInBackground(Bitmap... bitmaps) {
            // Runs on a worker thread and reads context, saveDir and filePrefix from the view.
            Context context = viewRef.get().context;
            Bitmap bitmap = bitmaps[0];
            // The 14-digit local timestamp makes the name prefix + timestamp + .png, so saves
            // within the same second get the same name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String timestamp = dateFormat.format(new Date());
            String saveDirPath = viewRef.get().saveDir;
            File saveDir = new File(saveDirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            File savePath = new File(saveDirPath, viewRef.get().filePrefix + timestamp + ".png");
            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                // PNG is lossless, so the quality value 50 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                fos.flush();
                fos.close();
                // The caller's bitmap is recycled only after a successful write; a failed write
                // returns null and leaves the bitmap as it was.
                bitmap.recycle();
            } catch (final Exception e) {
                e.printStackTrace();
                CrashHandler.Companion.logError("failed while saving erased background photo", e);
                return null;
            }
            return savePath;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            progressDialog.dismiss();
            if (viewRef.get().listener != null) {
                viewRef.get().listener.onSaveFinished(file);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work: notifies the listener and shows
            // a spinner that cannot be cancelled and stays until onPostExecute.
            super.onPreExecute();
            if (viewRef.get().listener != null) {
                viewRef.get().listener.onSaveStart();
            }
            progressDialog = new ProgressDialog(viewRef.get().context, DialogStyles.progressTheme);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(viewRef.get().context.getString(EraserStrings.saving));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
