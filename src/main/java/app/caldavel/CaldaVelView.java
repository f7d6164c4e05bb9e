/*
 * Shows a bitmap fitted to the view and lets the user trace a freehand outline over it in cut
 * mode, or pan and pinch-zoom it in zoom mode. Each touch point is mapped back through the inverse
 * of the zoom matrix into the unzoomed view space and kept in the static points list, with a
 * snapshot pushed to pointHistory at the start of each stroke for undo. onDraw paints the bitmap
 * through baseMatrix and the traced path through lineShaderMatrix, plus a loupe circle while a
 * stroke is in progress. When a stroke ends near its start, closeLoop closes the path and asks for
 * confirmation, then a blur dialog builds a BlurPreviewView and SaveFaceTask writes its
 * croppedBitmap as a PNG and hands the path back to the activity. onSizeChanged has to run first,
 * because initialize creates the paints, matrices, point lists and the touch listener.
 */
package app.caldavel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.misaza.lib.cropperfreehand.ImageCaldaVelActivity;

import app.helpers.Analytics;
import app.helpers.CrashHandler;
import app.helpers.ElapsedTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CaldaVelView extends View implements View.OnTouchListener {
	Context context;
	private CropOptions cropOptions;
	private Paint linePaint, magnifierPaint, magnifierLinePaint, magnifierLinePaintShader;
    private Bitmap magnifierBitmap, sourceBitmap, scaledBitmap;
	public int viewWidth, viewHeight, bitmapWidth, bitmapHeight;
	/**
	 * Static, so every instance shares these values and they can be read without a reference to
	 * the view; onSizeChanged, scaleToFit and showBlurDialog overwrite them.
	 */
	public static float offsetX, offsetY, scaleFactor, viewScale, baseScale;
	public static int imageWidth, imageHeight;

	public Uri imageUri;
    private Canvas magnifierCanvas;
	private boolean showGlassCut;
	private Matrix baseMatrix, lineMatrix, magnifierMatrix, lineShaderMatrix, magnifierShaderMatrix;
    private BitmapShader magnifierShader;
    private int imageQuality, magnifierRadius;
	private SharedPreferences prefs;
	private int cutDotColor;
	private float[] shaderValues, baseValues;
	
	public boolean drawingEnabled = true;
	private boolean dialogDismissed = false;
	private float magnifierX, magnifierY, magnifierPadding;
	private FloatPoint firstPoint = null;
	private boolean hasStarted = false;
	private boolean dragging = false;
	private boolean magnifierReady = false;
	/**
	 * Traced points in unzoomed view coordinates, meaning touch positions with the current pan and
	 * zoom of touchBaseShaderMatrix undone.
	 */
	public static List<FloatPoint> points;
	/**
	 * One snapshot per stroke and per closed loop; undo pops the newest one back into points.
	 */
	public static List<List<FloatPoint>> pointHistory;
	FloatPoint newPoint;
	FloatPoint lastPoint = null;
	FloatPoint currentPoint = null; 
	
	BlurPreviewView blurPreview;
	private int blurLevel = 10;
	public boolean needNewMagnifier;
		
	public int editMode = ImageCaldaVelActivity.modeCut;
	private Matrix touchBaseMatrix = new Matrix();
	private Matrix touchStartMatrix = new Matrix();
	private Matrix touchBaseShaderMatrix = new Matrix();
	private Matrix touchStartShaderMatrix = new Matrix();
	/**
	 * 0 means idle, 1 means a one-finger pan, 2 means a two-finger pinch.
	 */
	private int touchMode = 0; 
    private PointF touchStartPoint = new PointF();
    private PointF touchMidPoint = new PointF();
    private float startSpacing = 1f;
    private float startAngle = 0f;
	private float unusedAngle = 0f;
	private float[] pinchCoords = null;
	private long downTime = 0;
	/**
	 * A second finger counts as a pinch in cut mode only if it lands within this many milliseconds
	 * of the stroke's ACTION_DOWN.
	 */
	private int pinchTimeout = 1000;
	private boolean pinching;

	public  CaldaVelView(Context context, Bitmap bitmap, CropOptions cropOptions) {
		super(context);
		this.context = context;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		
		this.cropOptions = cropOptions;
		this.imageUri = this.cropOptions.sourceUri;
				
		shaderValues = new float[9];
		baseValues = new float[9];
		
		try {
			// Keeps a mutable copy for display, while the unscaled original is held for the blur
			// dialog; if memory runs out, the activity is finished.
			scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
			sourceBitmap = bitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			CrashHandler.Companion.logError("error on first load image", e);
			Toast.makeText(this.context, this.context.getString(AppStrings.errorLoadImage), Toast.LENGTH_SHORT).show();
			((Activity) this.context).finish();
		}				

		editMode = ImageCaldaVelActivity.modeCut;
	}

	// Bounding box of the drawn path: minX, minY, maxX, maxY, width, height.
	public static int[] getPathPositionInt() {
		// With an empty points list, the min entries round to Integer.MAX_VALUE and the max, width
		// and height entries to Integer.MIN_VALUE.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		for (int i = 0; i < points.size(); i++) {
			final FloatPoint point = points.get(i);
			if (point.x > maxX) {
				maxX = point.x;
			}
			if (point.x < minX) {
				minX = point.x;
			}
			if (point.y > maxY) {
				maxY = point.y;
			}
			if (point.y < minY) {
				minY = point.y;
			}
		}
		return new int[]{Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY),
				Math.round(maxX - minX), Math.round(maxY - minY)};
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a bitmap there is nothing to lay out, and initialize would fail on it.
        if (scaledBitmap == null) {
			return;
		}
		// initialize runs only once, on the first size change; later calls just redo the layout
		// below.
		if(!magnifierReady){
			initialize(w,h);
		}
		
        bitmapWidth = scaledBitmap.getWidth();
        bitmapHeight = scaledBitmap.getHeight();
		
        viewWidth = w;
        viewHeight = h;
                       
        // Uses the smaller of the two ratios so the whole bitmap fits. For example, a 1080x1920
        // view with a 1080x720 bitmap gives min(1.0, 2.67) = 1.0.
        if ((float) w / bitmapWidth < (float) h / bitmapHeight) {
            viewScale = (float) w / bitmapWidth;
        } else {
            viewScale = (float) h / bitmapHeight;
        }
        // The centring axis follows the bitmap's shape, not which ratio was chosen; in the example
        // above the bitmap is landscape, so offsetY = (1920 - 720) / 2 = 600.
        if (bitmapWidth > bitmapHeight) {
            offsetX = 0;
            offsetY = (h - scaledBitmap.getHeight() * viewScale) / 2;
        } else {
            offsetX = (w - scaledBitmap.getWidth() * viewScale) / 2;
            offsetY = 0;
        }

		// The loupe radius is a sixth of the longer side, for example 1920 / 6 = 320.
		if (w > h) {
            magnifierRadius = w / 6;
        } else {
            magnifierRadius = h / 6;
        }

        magnifierBitmap = Bitmap.createBitmap(Math.round(w / viewScale), Math.round(h / viewScale), Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);

        baseMatrix.reset();
        baseMatrix.postScale(viewScale, viewScale);
        baseMatrix.postTranslate(offsetX, offsetY);
		
		// Seeds the zoom state from the fitted layout; baseValues then holds scale at indices 0
		// and 4 and translation at indices 2 and 5, which the hit test in onTouch reads.
		touchBaseMatrix.set(baseMatrix);
		touchBaseMatrix.getValues(baseValues);
		
		// The shader matrix starts as identity, so before any zoom, shaderValues maps view
		// coordinates unchanged.
		touchBaseShaderMatrix.getValues(shaderValues);
    }


	
	@Override
    public boolean onTouch(View v, MotionEvent event){
        final FloatPoint point = new FloatPoint();
		// Coordinates are truncated to whole pixels before use.
		point.x = (int) event.getX();
		point.y = (int) event.getY();

		if(editMode == ImageCaldaVelActivity.modeCut){
			// Only touches inside the bitmap's current on-screen rectangle, taken from baseValues,
			// are handled; anything outside stops the drag.
			if(point.x > baseValues[2] && point.x < baseValues[2] + bitmapWidth * baseValues[0] && 
			   point.y > baseValues[5] && point.y < baseValues[5] + bitmapHeight * baseValues[4]){

				// The loupe goes to the top-left corner when the finger is in the lower half of
				// the image and to the bottom-left otherwise, so it never sits under the finger.
				// With radius 320, its centre x is 320 + 32 = 352.
				if(point.y > offsetY + (bitmapHeight * viewScale)/2){
						this.magnifierX = magnifierRadius + magnifierRadius/10;
						this.magnifierY = magnifierRadius + magnifierRadius/10;	
				}else{
					this.magnifierX = magnifierRadius + magnifierRadius/10;
					this.magnifierY = viewHeight - magnifierRadius - magnifierRadius/10;
				}				

				this.currentPoint = point;
			
				if(drawingEnabled){
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						// The snapshot is taken before this stroke's first point is added, so one
						// undo removes the whole stroke.
						pointHistory.add(copyPoints(points));
						downTime = SystemClock.uptimeMillis();
					}
				
					if (hasStarted) {
						// Once the outline has started, points landing back near the first point
						// are not stored.
						if (!isNearFirstPoint(firstPoint, point)) {
							addPoint(points, point);
						}
					} else {
						addPoint(points, point);
					}

					if (!hasStarted) {
						firstPoint = point;
						hasStarted = true;            
					}
				}

				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
					this.dragging = true;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					this.lastPoint = point;
					// Closing needs more than 12 points and the finger lifting near the first
					// point.
					if(drawingEnabled && points.size() > 12 && isNearFirstPoint(firstPoint, lastPoint)){
						this.closeLoop();
					}
					this.dragging = false;
					Analytics.logEvent(context, "caldavel_add_line");
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					this.dragging = false;
				}
				
				// A second finger soon after the stroke began is read as a pinch: the activity is
				// asked to switch to zoom mode, and undo drops the stroke that was just begun.
				if(event.getPointerCount() == 2 && SystemClock.uptimeMillis()-downTime < pinchTimeout){
					((ImageCaldaVelActivity) this.context).setEditMode(ImageCaldaVelActivity.modeZoom, "pinch");
					if(drawingEnabled) this.undo();
					this.dragging = false;
					pinching = true;
				}
				
				
			}else{
				this.dragging = false;
			}
		}
		
		if(editMode == ImageCaldaVelActivity.modeZoom){
            // The mask strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
					touchStartMatrix.set(touchBaseMatrix);
                    touchStartShaderMatrix.set(touchBaseShaderMatrix);
					touchStartPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                    pinchCoords = null;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Pans from the newly added finger unless the spacing check below switches to
                    // a pinch anchored at the midpoint.
                    touchStartPoint.set(event.getX(event.getPointerCount() - 1), event.getY(event.getPointerCount() -1));
					startSpacing = spacing(event);
                    // Fingers 10px apart or closer are too close to give a stable scale ratio.
                    if (startSpacing > 10f) {
                        touchStartMatrix.set(touchBaseMatrix);
						touchStartShaderMatrix.set(touchBaseShaderMatrix);
						midpoint(touchMidPoint, event);
						touchStartPoint.set(touchMidPoint.x, touchMidPoint.y);						
                        touchMode = 2;
                    }
                    pinchCoords = new float[4];
                    pinchCoords[0] = event.getX(0);
                    pinchCoords[1] = event.getX(1);
                    pinchCoords[2] = event.getY(0);
                    pinchCoords[3] = event.getY(1);
                    startAngle = angleBetween(event);
					break;
				case MotionEvent.ACTION_MOVE:					
					if (touchMode == 1) {
						// Each move rebuilds from the gesture's start matrices, so offsets do not
						// accumulate; the view and shader matrices get identical transforms.
						touchBaseMatrix.set(touchStartMatrix);
						touchBaseShaderMatrix.set(touchStartShaderMatrix);
						float tX = event.getX() - touchStartPoint.x;
						float tY = event.getY() - touchStartPoint.y;
						touchBaseMatrix.postTranslate(tX, tY);
						touchBaseShaderMatrix.postTranslate(tX, tY);
					} 
					else if(touchMode == 2){
						float newDist = spacing(event);
						if (newDist > 10f) {
							touchBaseMatrix.set(touchStartMatrix);
							touchBaseShaderMatrix.set(touchStartShaderMatrix);	
							// Ratio of the current finger spacing to the start spacing; for
							// example, 200px growing to 300px gives 1.5.
							float sFactor = newDist / startSpacing;
														
							// Scales about the starting midpoint, then shifts by how far the
							// midpoint has moved, so a pinch can also pan.
							touchBaseMatrix.postScale(sFactor, sFactor, touchStartPoint.x, touchStartPoint.y);
							touchBaseShaderMatrix.postScale(sFactor, sFactor, touchStartPoint.x, touchStartPoint.y);
							
							midpoint(touchMidPoint, event);
							touchBaseMatrix.postTranslate(touchMidPoint.x - touchStartPoint.x, touchMidPoint.y - touchStartPoint.y);
							touchBaseShaderMatrix.postTranslate(touchMidPoint.x - touchStartPoint.x, touchMidPoint.y - touchStartPoint.y);
							
							touchBaseMatrix.getValues(baseValues);							
							touchBaseShaderMatrix.getValues(shaderValues);
							// Clamps the zoom to between 0.5x and 25x of the fitted layout. For
							// example, a shader scale of 0.4 is multiplied by 0.5 / 0.4 = 1.25,
							// giving exactly 0.5, and the view matrix is set to viewScale * 0.5 to
							// match.
							if(shaderValues[0] <= 0.5f){
								touchBaseMatrix.postScale(viewScale*0.5f/baseValues[0], viewScale*0.5f/baseValues[4], touchMidPoint.x, touchMidPoint.y);
								touchBaseShaderMatrix.postScale(0.5f/shaderValues[0], 0.5f/shaderValues[4], touchMidPoint.x, touchMidPoint.y);
							}else if(shaderValues[0] >= 25f){
								touchBaseMatrix.postScale(viewScale*25.0f/baseValues[0], viewScale*25.0f/baseValues[4], touchMidPoint.x, touchMidPoint.y);
								touchBaseShaderMatrix.postScale(25.0f/shaderValues[0], 25.0f/shaderValues[4], touchMidPoint.x, touchMidPoint.y);
							}							
						}						
						if (pinchCoords != null) {
							event.getPointerCount();
						}					
					}
					break;
                case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					// During ACTION_POINTER_UP the count still includes the lifting finger, so a
					// count of 2 means one finger remains.
					if(pinching && event.getPointerCount() == 1){						
						pinching = false;
					}
					if(event.getPointerCount() == 2){
						// Rebases the pan on the remaining finger, the one not at the action
						// index, so the image does not jump when switching from pinch to pan.
						touchStartMatrix.set(touchBaseMatrix);
						touchStartShaderMatrix.set(touchBaseShaderMatrix);
						touchStartPoint.set(event.getX(event.getActionIndex() == 0 ? 1 : 0), event.getY(event.getActionIndex() == 0 ? 1 : 0));
						touchMode = 1;
						pinchCoords = null;
					}else{
						touchMode = 0;
						pinchCoords = null;
					}
					break;
			}
			// Publishes the gesture result: baseMatrix draws the bitmap, lineShaderMatrix draws
			// the path, and the cached values feed the hit test and addPoint.
			baseMatrix.set(touchBaseMatrix);
			lineShaderMatrix.set(touchBaseShaderMatrix);
			touchBaseMatrix.getValues(baseValues);
			touchBaseShaderMatrix.getValues(shaderValues);
		}
        invalidate();
		return true;
    }
	
	
	@Override
	public void onDraw(Canvas canvas){
		if(scaledBitmap == null || baseMatrix == null)return;
		
        canvas.drawBitmap(scaledBitmap, baseMatrix, null);
		
        final Path path = new Path();
        boolean first = true;

        // Index 0 starts the path. From index 2 on, each even-indexed point is a control point and
        // the next point is the end of a quadratic segment; an unpaired last point is joined with
        // a straight line and recorded as lastPoint.
        for (int i = 0; i < points.size(); i += 2) {
			final FloatPoint point = points.get(i);
			if (first) {
				first = false;
				path.moveTo(point.x, point.y);
            } else if (i < points.size() - 1) {
				final FloatPoint next = points.get(i + 1);
				path.quadTo(point.x, point.y, next.x, next.y);
            } else {
                lastPoint = points.get(i);
                path.lineTo(point.x, point.y);
            }
        }

		
		// Maps the stored unzoomed coordinates onto the current pan and zoom.
		path.transform(lineShaderMatrix);        
        canvas.drawPath(path, linePaint);
        
		// The loupe appears only while a stroke is in progress in cut mode, with drawing enabled
		// and the show_glass_cut preference on.
		if(dragging && editMode == ImageCaldaVelActivity.modeCut && showGlassCut && drawingEnabled){
			lineMatrix.reset();
			// Shrinks the path by 1/viewScale onto the loupe's line bitmap. That bitmap is never
			// cleared here, so strokes build up on it until undo or clearCut replaces it.
			lineMatrix.postScale(1/viewScale, 1/viewScale);
			path.transform(lineMatrix);			
			
			if(needNewMagnifier){
				if(!magnifierBitmap.isRecycled()) magnifierBitmap.recycle();
				try{
					// The replacement adds magnifierPadding on each side, matching the padded
					// image shader built in initialize.
					magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewScale) + Math.round(magnifierPadding*2.0f), Math.round(viewHeight /  viewScale) + Math.round(magnifierPadding*2.0f), Bitmap.Config.ARGB_8888);
				}catch(OutOfMemoryError e){			
					e.printStackTrace();
					CrashHandler.Companion.logError("error redrawing magnifying glass", e);
					Toast.makeText(this.context, AppStrings.errorMagnifier, Toast.LENGTH_SHORT).show();
					((Activity) this.context).finish();
				}
				magnifierCanvas = new Canvas(magnifierBitmap);
				needNewMagnifier = false;
			}
			
            magnifierCanvas.drawPath(path, magnifierLinePaint);
            BitmapShader shader = new BitmapShader(magnifierBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            magnifierLinePaintShader.setShader(shader);
            magnifierMatrix.reset();
            // Starts from the current view transform, then shifts so that the touched screen point
            // lands on the loupe centre; the padding term cancels the one-pixel border of the
            // shader image at the current zoom.
            magnifierMatrix.set(touchBaseMatrix);
            magnifierMatrix.postTranslate(
				-currentPoint.x + this.magnifierX - shaderValues[0] * this.magnifierPadding, 
				-currentPoint.y + this.magnifierY - shaderValues[4] * this.magnifierPadding);

            magnifierPaint.getShader().setLocalMatrix(magnifierMatrix);
			
            magnifierShaderMatrix.reset();
            magnifierShaderMatrix.postScale(viewScale, viewScale);
            // The traced-line layer gets the same centring but only the base viewScale, because
            // its strokes were already reduced by 1/viewScale.
            magnifierShaderMatrix.postTranslate(-currentPoint.x + this.magnifierX, -currentPoint.y + this.magnifierY);
			
            magnifierLinePaintShader.getShader().setLocalMatrix(magnifierShaderMatrix);
            // The image circle is drawn first and the traced-line circle on top, then a white ring
            // and a small centre marker.
            canvas.drawCircle(this.magnifierX, this.magnifierY, magnifierRadius, magnifierPaint);
			canvas.drawCircle(this.magnifierX, this.magnifierY, magnifierRadius, magnifierLinePaintShader);
			
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(this.magnifierX, this.magnifierY, this.magnifierRadius, paint);
			
			Paint paint2 = new Paint();
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setColor(Color.WHITE);
            paint2.setStrokeWidth(4);
            canvas.drawCircle(this.magnifierX, this.magnifierY, 6f, paint2);
        }		
    }
		
	private void initialize(int width, int height){
		// A zero-sized bitmap leaves everything uninitialised, and onDraw then returns early
		// because baseMatrix is still null.
		if (scaledBitmap.getWidth() == 0 || scaledBitmap.getHeight() == 0) return;		
      
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The quality is stored as a string preference; a value that is not numeric throws
        // NumberFormatException here.
        this.imageQuality = Integer.parseInt(this.prefs.getString("image_quality", "50"));        
		this.showGlassCut = this.prefs.getBoolean("show_glass_cut", true);
		
		// Argument order matches scaleToFit's signature (height, then width). From here on,
		// scaledBitmap is the screen-fitted copy.
		this.scaledBitmap = scaleToFit(this.scaledBitmap, height, width);
		this.magnifierReady = true;
		this.cutDotColor = this.prefs.getInt("color_cut_dot", Color.WHITE);
		this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.linePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
		this.linePaint.setStrokeJoin(Paint.Join.ROUND);
		this.linePaint.setStrokeCap(Paint.Cap.ROUND);            
		this.linePaint.setAntiAlias(true);
		this.linePaint.setStrokeWidth(8);
		this.linePaint.setColor(this.cutDotColor);
        // Touches are only delivered once initialisation has happened, which also ensures the
        // point lists exist before onTouch uses them.
        this.setOnTouchListener(this);
				
        this.points = new ArrayList<FloatPoint>();
		this.pointHistory = new ArrayList<List<FloatPoint>>();
		
        this.magnifierMatrix = new Matrix();
        this.magnifierShaderMatrix = new Matrix();
		this.magnifierPadding = 1;
		Bitmap tempMagnifyingBitmap = null;
		try{
			// Builds the loupe source image: the bitmap on a black background with a one-pixel
			// border, so CLAMP tiling beyond the image edge shows black rather than stretched edge
			// pixels.
			tempMagnifyingBitmap = Bitmap.createBitmap(scaledBitmap.getWidth() + Math.round(magnifierPadding * 2.0f), scaledBitmap.getHeight() + Math.round(magnifierPadding * 2.0f), scaledBitmap.getConfig());
		}catch(Exception e){			
			e.printStackTrace();
			CrashHandler.Companion.logError("error create tempMagnifyingBitmap", e);
			((Activity) this.context).finish();
		}

        Canvas magCanvas = new Canvas(tempMagnifyingBitmap);
        Paint temp = new Paint();
        Matrix tempMatrix = new Matrix();
		tempMatrix.postTranslate(magnifierPadding, magnifierPadding);
		
		magCanvas.drawColor(Color.BLACK);
        magCanvas.drawBitmap(scaledBitmap, tempMatrix, temp);

        magnifierShader = new BitmapShader(tempMagnifyingBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        magnifierPaint = new Paint();
        magnifierPaint.setShader(magnifierShader);

        magnifierLinePaintShader = new Paint();
        magnifierLinePaintShader.setShader(magnifierShader);
        magnifierLinePaint = new Paint();
        magnifierLinePaint.setStyle(Paint.Style.STROKE);
        magnifierLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        magnifierLinePaint.setStrokeJoin(Paint.Join.ROUND);
        magnifierLinePaint.setStrokeCap(Paint.Cap.ROUND);
        magnifierLinePaint.setAntiAlias(true);
        magnifierLinePaint.setStrokeWidth(8);
		magnifierLinePaint.setColor(this.cutDotColor);

        baseMatrix = new Matrix();
        lineMatrix = new Matrix();
        lineShaderMatrix = new Matrix();
		
		// A fresh session waits for its first point before near-start checks apply.
		hasStarted = false;
	}

	private void addPoint(List<FloatPoint> points, FloatPoint newPoint) {
		// Inverts the scale and translation of the zoom matrix, which only ever receives postScale
		// and postTranslate. For example, scale 2 and translation (100, 50) map a touch at (300,
		// 250) to (100, 100).
		touchBaseShaderMatrix.getValues(shaderValues);
		// A zero scale would divide by zero, so the point is dropped instead.
		if(shaderValues[0] == 0 || shaderValues[4] == 0){			
			return;
		}
		this.newPoint = new FloatPoint();
		this.newPoint.x = (newPoint.x - shaderValues[2] ) / shaderValues[0];
		this.newPoint.y = (newPoint.y - shaderValues[5] ) / shaderValues[4];
		points.add(this.newPoint);
    }

	private List<FloatPoint> copyPoints(List<FloatPoint> original) {
		// A new list holding the same FloatPoint objects, so later add, clear or undo on points
		// leaves the snapshot unchanged.
		final List<FloatPoint> copy = new ArrayList<FloatPoint>(original.size());
		for (final FloatPoint point : original) {
			copy.add(point);
		}
		return copy;
    }

	// True when the first point lies within 15px of the given point and the path is long enough.
    private boolean isNearFirstPoint(FloatPoint first, FloatPoint point) {
		// Both points are in raw touch coordinates, so the 15px box covers less of the image as
		// the zoom increases; bounds are exclusive. For example, (110, 92) counts as near (100,
		// 100).
		int aroundValue = 15;
        int minY = (int) (point.y - aroundValue );
        int maxY = (int) (point.y + aroundValue );

		if((int)(point.x - aroundValue) < first.x && first.x < (int)(point.x + aroundValue)){
			if(minY < first.y && first.y < maxY){
				// The length test reads the shared points list, not either argument.
				return points.size() >= 10;
			}
		}
		return false;
    }
	
	public static Bitmap scaleToFit(Bitmap original, int screenHeight, int screenWidth) {
        int oWidth = original.getWidth();
        int oHeight = original.getHeight();
		
        // Records the original size and fit factor in static fields before scaling.
        imageWidth = oWidth;
        imageHeight = oHeight;
		
		final float widthScale = (float) screenWidth / oWidth;
        final float heightScale = (float) screenHeight / oHeight;
        final Matrix matrix = new Matrix();
		
        // Chooses the smaller ratio. For example, 4000x3000 into a 1080x1920 screen gives
        // min(0.27, 0.64) = 0.27, so the result is 1080x810.
        if (widthScale < heightScale) {
            scaleFactor = widthScale;
        } else {
            scaleFactor = heightScale;
        }
		
        matrix.postScale(scaleFactor, scaleFactor);
        return Bitmap.createBitmap(original, 0, 0, oWidth, oHeight, matrix, false);
    }
	
	public static Bitmap scaleBitmap(Bitmap original, int size) {
        int oWidth = original.getWidth();
        int oHeight = original.getHeight();

        // Scales the longer side to size using integer maths. For example, 3000x2000 with size
        // 1000 becomes 1000x666.
        if (oWidth > oHeight) {
            oHeight = oHeight  * size / oWidth;
            oWidth = size;
        } else {
            oWidth = oWidth * size / oHeight;
            oHeight = size;
        }
        Bitmap output =  Bitmap.createScaledBitmap(original, oWidth, oHeight, false);
        // The input bitmap is recycled, so callers must not use it afterwards.
        original.recycle();
        return output;
    }
	
	public void updateSettings() {
        // Paints exist only after initialize, so calls before the first layout do nothing.
        if (linePaint != null && magnifierLinePaint != null) {            
			this.cutDotColor = this.prefs.getInt("color_cut_dot", Color.WHITE);	

			this.linePaint.setColor(this.cutDotColor);
			this.magnifierLinePaint.setColor(this.cutDotColor);

			this.showGlassCut = this.prefs.getBoolean("show_glass_cut", true);
            invalidate();
        }
    }
	
	public void clearCut(){
		// Clears the list in place; existing snapshots are separate lists, so they are unaffected,
		// and the history is then replaced anyway.
		points.clear();
		
		linePaint.setColor(cutDotColor);
		linePaint.setStyle(Paint.Style.STROKE);
		
		// A blank line bitmap, so the next loupe frame redraws only the remaining path.
		magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewScale), Math.round(viewHeight /  viewScale), Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);
		
		firstPoint = null;
		hasStarted = false;
		lastPoint = null;
		currentPoint = null;
		drawingEnabled = true;
		pointHistory = new ArrayList<List<FloatPoint>>();
		invalidate();
	}
	
	public void undo(){
		if(pointHistory != null && pointHistory.size() > 0){
			drawingEnabled = true;
			// Replaces points with a copy of the newest snapshot, so further edits do not alter
			// the history. Drawing is re-enabled, which also reopens a closed loop.
			points = copyPoints(pointHistory.get(pointHistory.size() - 1));
			pointHistory.remove(pointHistory.size() - 1);
			magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewScale), Math.round(viewHeight /  viewScale), Bitmap.Config.ARGB_8888);
			magnifierCanvas = new Canvas(magnifierBitmap);
			invalidate();
		}
	}
	
	public void closeLoop() {
		if(points != null && points.size() > 0){
			// Disables drawing and saves a snapshot first, so undo removes only the closing point
			// added next.
			drawingEnabled = false;
			pointHistory.add(copyPoints(points));
			// Appends the same first-point object, so the drawn outline ends where it started.
			points.add(points.get(0));
			invalidate();
			showSaveConfirm();
		}else{
			((ImageCaldaVelActivity) this.context).showCutDetailDialog();
		}
    }
	

	
	private class SaveFaceTask extends AsyncTask<Void, Void, File> {
        private final WeakReference<CaldaVelView> viewRef;
		ProgressDialog progressDialog;

		boolean saved = false;
		Uri outputUri;
		ElapsedTimer elapsedTimer;
		boolean addToGallery = false;
		Bitmap compressedBitmap = null;

		SaveFaceTask(CaldaVelView view) {
            viewRef = new WeakReference<CaldaVelView>(view);
        }

        @Override
        protected File doInBackground(Void... args) {
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

			// Output directory, file name prefix and size limit come from the CropOptions passed
			// to the view.
			File outputSDCardDir = viewRef.get().cropOptions.outputFile;
			String filePrefix = viewRef.get().cropOptions.outputFileName;
			int outputSize = viewRef.get().cropOptions.outputSize;
			
			if (!outputSDCardDir.exists()) {
				outputSDCardDir.mkdirs();
			}

			// Without the gallery option, a .nomedia marker is created in the output directory.
			if (!addToGallery) {
				File noMedia = new File(outputSDCardDir, ".nomedia");
				try {
					noMedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The name is the prefix plus a second-resolution timestamp, so two saves in the same
			// second with the same prefix would target the same file.
			File finalOutputFile = new File(outputSDCardDir, filePrefix + timeStamp + ".png");
			outputUri = Uri.parse(finalOutputFile.toString());
			
            try (OutputStream outStream = new FileOutputStream(finalOutputFile)) {
				// A positive outputSize caps the longer side via scaleBitmap; otherwise the
				// cropped bitmap is written as it is.
				if(outputSize > 0){
					compressedBitmap  = scaleBitmap(blurPreview.croppedBitmap, outputSize);
					compressedBitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, outStream);	
				}else{
					blurPreview.croppedBitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, outStream);
				}
				outStream.flush();
				outStream.close();
				// Set only after the stream has been written, so any exception leaves saved false
				// while the file object is still returned.
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
				CrashHandler.Companion.logError("failed while saving cutted face", e);
			}
			if (addToGallery) {
				try {
					// Asks the media scanner to index the new file so it shows in the gallery.
					Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					scanFileIntent.setData(Uri.fromFile(finalOutputFile));
					context.sendBroadcast(scanFileIntent);
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
            return finalOutputFile;
        }

		@Override
		protected void onPostExecute(File result) {

			// Runs on the UI thread after the background write has finished.
			progressDialog.dismiss();
			showInterstitial();

			long elapsed = ((ImageCaldaVelActivity) context).timer.getElapsedSeconds();

			// Both outcomes finish with RESULT_OK; a failure is signalled only by the missing
			// result intent.
			if (saved) {
				Analytics.logEventWithParams(context, "caldavel_success", new Analytics.EventParams()
							.putLong("elapsed_time", elapsed)
							.putLong("blur_level", blurPreview.blurRadius)
							.putLong("processing_time_millis", elapsedTimer.getElapsedSeconds()));
				((ImageCaldaVelActivity) context).finishWithResult(
					Activity.RESULT_OK, new Intent().putExtra("filePath", result.toString()));
			} else {
				Analytics.logEventWithParams(context, "caldavel_failed", new Analytics.EventParams()
							.putLong("elapsed_time", elapsed));
				((ImageCaldaVelActivity) context).finishWithResult(Activity.RESULT_OK, null);
			}
		}

		@Override
		protected void onPreExecute() {
			elapsedTimer = new ElapsedTimer();
			progressDialog = new ProgressDialog(context, Styles.progressDialogTheme);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(context.getString(AppStrings.savingMessage));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Read on the UI thread before doInBackground starts, which relies on this value.
			addToGallery = prefs.getBoolean("show_cut_face_on_gallery", false);
		}		
	}
	
	private void onSaveClick(Dialog dialog, View saveButton) {
		dialog.dismiss();
		// Saving happens off the UI thread; the task shows its own progress dialog.
		new SaveFaceTask(this).execute();
	}
	 
    private DialogInterface.OnClickListener  onDialogClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			switch (id) {
				// Confirming moves on to the blur step. Declining re-enables drawing, so the
				// closed path stays editable and undo can reopen it.
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					showBlurDialog();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					drawingEnabled = true;
					dialog.cancel();
					break;
			}
		}
	};
	
	private void showSaveConfirm() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context); 
		builder.setMessage(this.getResources().getString(AppStrings.confirmCropMessage))
			.setPositiveButton(this.getResources().getString(AppStrings.confirmPositive), onDialogClick)
			.setNegativeButton(this.getResources().getString(AppStrings.confirmNegative), onDialogClick).show()
			.setCancelable(true);
	}
	
	private void showBlurDialog(){ 
		// The loupe bitmap is released here; undo or clearCut create a new one if the user returns
		// to tracing.
		magnifierBitmap.recycle();
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
		dialog.setContentView(Layouts.blurDialog);
		dialog.setCancelable(true);

		// Ratio from the original image to the screen-fitted copy; for example, 1080 / 4000 gives
		// 0.27.
		this.baseScale = Math.min(
			(float) scaledBitmap.getWidth() / sourceBitmap.getWidth(), 
			(float) scaledBitmap.getHeight() / sourceBitmap.getHeight());
		
		LinearLayout layout = (LinearLayout) dialog.findViewById(IdRes.previewContainer);
		// The preview is built from the unscaled source bitmap, starting at blurLevel.
		blurPreview = new BlurPreviewView(this.context, sourceBitmap, this.blurLevel);
		layout.addView(blurPreview, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		SeekBar seekBar = (SeekBar) dialog.findViewById(IdRes.blurSeekBar); 
		seekBar.setProgress(this.blurLevel); 
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			int dragStartProgress = 0;
			@Override 
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) {
				this.dragStartProgress = seekBar.getProgress();
			}

			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Blur is applied only when the thumb is released at a new value, not on every
				// progress step.
				if (seekBar.getProgress() == this.dragStartProgress) return;
				blurPreview.setBlurRadius(seekBar.getProgress());
			}
		});
		
		final Button cancel = (Button) dialog.findViewById(IdRes.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		final Button save = (Button) dialog.findViewById(IdRes.saveButton);
		save.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				onSaveClick(dialog, view);
			}
		});
		Button next = (Button) dialog.findViewById(IdRes.nextButton);

		// The next button is hidden and only dismisses the dialog.
		next.setVisibility(View.GONE);
		next.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					dialogDismissed = true;
				}
			});
		
		dialog.show(); 
		// Sized after show(), so the dialog window matches the view's dimensions.
		dialog.getWindow().setLayout(this.viewWidth, this.viewHeight);
	}
		
	private float spacing(MotionEvent event) {
		// Straight-line distance between pointers 0 and 1; callers need at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	private void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	private float angleBetween(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		// atan2 gives the angle of the line from pointer 1 to pointer 0, converted to degrees in
		// the range -180 to 180.
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}
	
	private void showInterstitial(){
		final ImageCaldaVelActivity activity = (ImageCaldaVelActivity) this.context;
		// Shows the activity's interstitialAd if it has been loaded; otherwise nothing happens.
		if (activity.interstitialAd != null) activity.interstitialAd.show(activity);
	}
}
