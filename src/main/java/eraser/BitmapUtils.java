/*
 * Builds new ARGB_8888 bitmaps for the eraser screen and leaves the input untouched, so the caller
 * owns each result.
 */
package eraser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers for the eraser screen.
 */
public final class BitmapUtils {

    /**
     * Inverts the RGB channels and keeps alpha.
     */
    public static Bitmap invertColors(Bitmap src) {
        // The copy is ARGB_8888 whatever the source's config, so a source without alpha comes out
        // fully opaque.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Each colour channel becomes 255 minus itself, so red 200 becomes 55 and 0 becomes 255.
        // The last row copies alpha unchanged.
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0})));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    /**
     * Draws the drawable at its intrinsic size, at least 1x1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no size of their
        // own, and createBitmap rejects sizes below 1, hence the clamp.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's own bounds, and they stay set after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
