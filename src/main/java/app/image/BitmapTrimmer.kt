package app.image

import android.graphics.Bitmap
import android.graphics.Color
import app.sticker.IntRect

object BitmapTrimmer {
    /**
     * Bounds of the pixels that are not fully transparent, right and bottom exclusive; the whole
     * bitmap when every pixel is transparent.
     */
    fun trimTransparentBorders(bitmap: Bitmap): IntRect {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        var left = w
        var top = h
        var right = -1
        var bottom = -1
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (Color.alpha(pixels[y * w + x]) != 0) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    bottom = y
                }
            }
        }
        return if (right < 0) IntRect(0, 0, w, h) else IntRect(left, top, right + 1, bottom + 1)
    }
}
