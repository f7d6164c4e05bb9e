/*
 * Renders a cut-out with a softened edge. The mask's alpha is blurred and erased from the source
 * image, then the result is cropped to the mask's content bounds and scaled to fit the view.
 * setImageAndMask must run first, because it creates the working bitmaps and matrices that
 * updateLayout and composeResult rely on. updateLayout rebuilds both matrices and recomposes
 * whenever the image, the view size or the blur radius changes, and onDraw only draws the finished
 * resultBitmap.
 */
package com.misaza.lib.bgeraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import imaging.BoundingBox;
import imaging.BitmapUtils;

public class SmoothEdgeView extends View {

	public SmoothEdgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		erasePaint = new Paint();
		erasePaint.setAntiAlias(true);
		// DST_OUT removes destination pixels wherever the drawn source is opaque, so painting the
		// mask with this paint cuts it out of the image.
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		sourceMatrix = new Matrix();
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	private Canvas resultCanvas;
	private Paint erasePaint, imagePaint, drawPaint;
	public Bitmap resultBitmap;
	
	private Matrix sourceMatrix, maskMatrix, resultMatrix;
	private Canvas composedCanvas;
	private Bitmap composedBitmap;
	private Bitmap sourceBitmap, alphaBitmap;
	
	public void setImageAndMask(Bitmap src, Bitmap alpha) {
		Log.d("SMOOTH_EDGE_VIEW", "setImageAndMaskBitmap start");
		sourceBitmap = src;
		// Only alpha is kept, so the mask's colors have no effect; its opaque area sets the crop
		// bounds.
		alphaBitmap = alpha.extractAlpha();
		BoundingBox bounding = BitmapUtils.findContentBounds(alphaBitmap);
		Log.d("SMOOTH_EDGE_VIEW", "setImageAndMaskBitmap final point" + bounding.toString());
		left = bounding.getLeft();
		right = bounding.getRight();
		top = bounding.getTop();
		bottom = bounding.getBottom();
		composedBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
		composedCanvas = new Canvas(composedBitmap);
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		maskMatrix = new Matrix();
		
		// The result is only as large as the mask's content bounds, not the full source.
		resultBitmap = Bitmap.createBitmap(bounding.getWidth(), bounding.getHeight(), src.getConfig());
		resultCanvas = new Canvas(resultBitmap);
		resultMatrix = new Matrix();
		
		updateLayout();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// There is nothing to draw until setImageAndMask has created the result.
		if (resultBitmap == null) return;
		canvas.drawBitmap(resultBitmap, resultMatrix, drawPaint);
	}
	
	@Override
	protected void onSizeChanged(int pNewWidth, int pNewHeight, int pOldWidth,
			int pOldHeight) {
		super.onSizeChanged(pNewWidth, pNewHeight, pOldWidth, pOldHeight);
		Log.d("SMOOTH_EDGE_VIEW", "onSizeChanged");
		
		// resultMatrix depends on the view's width and height, so it must be rebuilt after a
		// resize.
		updateLayout();
		invalidate();
	}

	private void composeResult() {
		composedCanvas.drawBitmap(sourceBitmap, sourceMatrix, imagePaint);
		composedCanvas.drawBitmap(alphaBitmap, sourceMatrix, erasePaint);
		// Clearing first stops earlier output showing wherever the new mapping leaves the result
		// empty.
		resultBitmap.eraseColor(Color.TRANSPARENT);
		resultCanvas.drawBitmap(composedBitmap, maskMatrix, imagePaint);
	}
	
	/**
	 * These edges come from the mask's content bounds in source pixels; blurRadius stays zero
	 * until setEdgeBlurRadius is called.
	 */
	private int left, top, right, bottom, blurRadius;
	private void updateLayout() {
		if (sourceBitmap == null) return;
		float padding = 2;
		// Widen the padding when the blur would reach past the image edge.
		if (left < blurRadius || top < blurRadius || sourceBitmap.getWidth() - right < blurRadius || sourceBitmap.getHeight() - bottom < blurRadius) {
			padding = 2 * blurRadius;
		}
		Log.d("SMOOTH_EDGE_VIEW", "padding radius:" + padding);
		// The crop grows by the blur radius on each side and is fitted, centered, into the result
		// enlarged by padding. For example, a 100-pixel-wide box with radius 5 maps 110 source
		// pixels onto 104, a scale of about 0.95.
		RectF src = new RectF(left - blurRadius, top - blurRadius, right + blurRadius, bottom + blurRadius);
		RectF dst = new RectF(0 - padding, 0 - padding, resultBitmap.getWidth() + padding, resultBitmap.getHeight() + padding);
		
		maskMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		
		src = new RectF(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
		int viewPadding = 20;
		// The result is inset 20 pixels from each view edge, and CENTER keeps its aspect ratio.
		dst = new RectF(viewPadding, viewPadding, getWidth() - viewPadding, getHeight() - viewPadding);
		
		resultMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		composeResult();
	}
	
	/**
	 * Before setImageAndMask only the radius is kept, because the layout reads the bitmaps and
	 * matrices it creates.
	 */
	public void setEdgeBlurRadius(int radius) {
		// Adding one keeps the blur radius above zero when the input is zero.
		blurRadius = radius + 1;
		erasePaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
		updateLayout();
		invalidate();
	}
}
