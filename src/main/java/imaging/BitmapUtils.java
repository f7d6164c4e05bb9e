package imaging;

import android.graphics.Bitmap;

/**
 * Bitmap measurements for the smooth-edges preview.
 */
public final class BitmapUtils {

    /**
     * Bounds of the pixels the erase mask leaves (alpha below 255), or the whole bitmap when
     * every pixel is erased.
     */
    public static BoundingBox findContentBounds(Bitmap alphaMask) {
        int width = alphaMask.getWidth();
        int height = alphaMask.getHeight();
        int left = width, top = height, right = 0, bottom = 0;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            alphaMask.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if ((row[x] >>> 24) < 255) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = y + 1;
                }
            }
        }
        if (right <= left || bottom <= top) {
            return new BoundingBox(0, 0, width, height);
        }
        return new BoundingBox(left, top, right, bottom);
    }
}
