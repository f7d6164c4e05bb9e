/*
 * Shows a preview of the region enclosed by the freehand outline in CaldaVelView.points, cut out
 * of a source bitmap with an optionally blurred edge. The build waits until onSizeChanged first
 * supplies a view size, because the fit matrix needs it; initialize then renders once.
 * createCroppedBitmap fills the outline on a transparent full-size overlay and keeps source pixels
 * only where that fill has alpha. It then crops to the outline's padded bounds and fits the crop
 * into the view. setBlurRadius repeats the build, and onDraw paints the result over white.
 */
package app.caldavel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class BlurPreviewView extends AppCompatImageView {

    /**
     * Result of the last build, the cut-out crop, replaced by initialize and by setBlurRadius.
     */
    public Bitmap croppedBitmap;
    /**
     * Margin in bitmap pixels that is added, together with blurRadius, around the outline's bounds
     * when cropping.
     */
    private int padding = 16;
    public int blurRadius;
    private Bitmap sourceBitmap;
    private Matrix imageMatrix;
    private Paint maskPaint;
    private Paint fillPaint;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set once by initialize; until then onDraw draws nothing, and onSizeChanged uses it so the
     * first build runs only once.
     */
    private boolean initialized;
    private int maxSize = 512;

    public BlurPreviewView(Context context, Bitmap source, int blurRadius) {
        super(context);
        this.sourceBitmap = source;
        this.blurRadius = blurRadius;
    }

    /**
     * Maps CaldaVelView.points to bitmap pixels and returns {x0, y0, x1, y1, width, height} of
     * their bounding box grown by inset and clamped to the bitmap. With x from 110 to 310, offsetX
     * 10, scale 2 and inset 20: 50..150 becomes 30..170, width 140.
     */
    public static int[] computeCropRect(float scale, int inset, Bitmap source) {
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < CaldaVelView.points.size(); i++) {
            FloatPoint p = CaldaVelView.points.get(i);

            // Undoes the view offset and scale so the point lands in source-bitmap pixels;
            // createCroppedBitmap maps its path the same way, so the box matches the drawn shape.
            int x = Math.round((p.x - CaldaVelView.offsetX) / scale);
            int y = Math.round((p.y - CaldaVelView.offsetY) / scale);

            if (x > right) right = x;
            if (x < left) left = x;
            if (y > bottom) bottom = y;
            if (y < top) top = y;
        }
        float x0 = left - inset;
        float y0 = top - inset;
        float x1 = right + inset;
        float y1 = bottom + inset;
        // Only the grown edges are clamped, so an inset that reaches past the border is cut off
        // and the returned width and height shrink with it.
        if (x0 < 0) x0 = 0;
        if (y0 < 0) y0 = 0;
        if (x1 > source.getWidth()) x1 = source.getWidth();
        if (y1 > source.getHeight()) y1 = source.getHeight();
        return new int[]{Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), Math.round(x1 - x0), Math.round(y1 - y0)};
    }

    private void initialize() {
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(0xFFFFFFFF);
        setLayerType(View.LAYER_TYPE_HARDWARE, maskPaint);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        croppedBitmap = createCroppedBitmap();
        initialized = true;
        invalidate();
    }

    private Bitmap createCroppedBitmap() {
        //create new bitmap, which will be painted and becomes result image
        Bitmap bmOverlay = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        Paint imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        Path pth = new Path();
        for (int i = 0; i < CaldaVelView.points.size(); i++) {
            float posX = CaldaVelView.points.get(i).x - CaldaVelView.offsetX;
            float posY = CaldaVelView.points.get(i).y - CaldaVelView.offsetY;
            // The first point starts the outline and every later point adds a straight segment;
            // the path is left open, but drawing it filled closes it implicitly.
            if (i == 0) pth.moveTo(posX, posY);
            else pth.lineTo(posX, posY);
        }
        Matrix m = new Matrix();
        float scale = CaldaVelView.baseScale * CaldaVelView.viewScale;
        // Shrinks by the same combined scale that computeCropRect receives; with scale 2, a point
        // 200 px right of the offset lands at bitmap x 100.
        m.preScale(1.0f / scale, 1.0f / scale);
        pth.transform(m);

        // The blur softens the filled shape's alpha along its edge, so the cut-out fades out
        // instead of ending sharply; radius 0 keeps a hard edge.
        if (blurRadius > 0) imagePaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(pth, imagePaint);
        // SRC_IN keeps source pixels only where the overlay already has alpha, weighted by it, so
        // the path has to be drawn before the bitmap.
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, new Matrix(), imagePaint);
        // The inset adds blurRadius to padding so the soft edge, which reaches past the outline,
        // stays inside the crop; padding 16 and radius 10 give 26 pixels.
        int[] rect = computeCropRect(scale, padding + blurRadius, bmOverlay);
        Bitmap bitmap = Bitmap.createBitmap(bmOverlay, rect[0], rect[1], rect[4], rect[5]);
        final Matrix matrix = getImageMatrix();
        // CENTER keeps the aspect ratio and centers the crop: a 140x100 crop in a 280x400 view
        // scales by 2 to 280x200 and shifts down 100.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        imageMatrix = matrix;
        return bitmap;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        // Rebuilds using the view size recorded at the last onSizeChanged.
        croppedBitmap = createCroppedBitmap();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // croppedBitmap, imageMatrix and fillPaint exist only after initialize, so drawing waits
        // for it.
        if (sourceBitmap == null || !initialized) return;
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(croppedBitmap, imageMatrix, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sourceBitmap == null) return;
        this.viewWidth = w;
        this.viewHeight = h;
        // Only the first size that arrives with a source bitmap triggers a build; later sizes are
        // stored and used by the next setBlurRadius.
        if (!initialized) initialize();
    }
}
