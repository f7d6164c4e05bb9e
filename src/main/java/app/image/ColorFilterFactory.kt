/*
 * Turns the editor's four slider values into one ColorMatrixColorFilter, or null when all are zero
 * so no filter is applied. The matrices are chained with postConcat, so a colour is first
 * hue-rotated, then saturated, then contrast-scaled and brightness-shifted in one final affine
 * step.
 */
package app.image

import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import kotlin.math.cos
import kotlin.math.sin

/**
 * Builds one colour filter from the editor's four adjustments: brightness, contrast and saturation
 * from -100 to 100 and hue in degrees from -180 to 180, 0 leaving each unchanged.
 */
class ColorFilterFactory {
    companion object {
        /**
         * The class holds no state, so one shared instance serves every caller.
         */
        val instance = ColorFilterFactory()
    }

    fun createFilter(brightness: Int, hue: Int, contrast: Int, saturation: Int): ColorFilter? {
        if (brightness == 0 && hue == 0 && contrast == 0 && saturation == 0) return null
        val matrix = ColorMatrix()
        matrix.postConcat(hueMatrix(hue.toFloat()))
        matrix.postConcat(ColorMatrix().apply { setSaturation((100 + saturation) / 100f) })
        val scale = (100 + contrast) / 100f
        // Contrast scales each channel about mid-grey 128, and brightness adds up to ±255:
        // contrast 50 gives scale 1.5 and offset -64, and brightness 50 adds 127.5, for an offset
        // of 63.5.
        val offset = 128f * (1 - scale) + brightness * 255f / 100f
        matrix.postConcat(ColorMatrix(floatArrayOf(
            scale, 0f, 0f, 0f, offset,
            0f, scale, 0f, 0f, offset,
            0f, 0f, scale, 0f, offset,
            0f, 0f, 0f, 1f, 0f
        )))
        return ColorMatrixColorFilter(matrix)
    }

    /** Rotates the colours about the grey axis, keeping their luminance. */
    private fun hueMatrix(degrees: Float): ColorMatrix {
        val rad = Math.toRadians(degrees.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        // Weights of red, green and blue; at 0 degrees (c 1, s 0) every row reduces to the
        // identity.
        val lr = 0.213f
        val lg = 0.715f
        val lb = 0.072f
        return ColorMatrix(floatArrayOf(
            lr + c * (1 - lr) - s * lr, lg - c * lg - s * lg, lb - c * lb + s * (1 - lb), 0f, 0f,
            lr - c * lr + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb - c * lb - s * 0.283f, 0f, 0f,
            lr - c * lr - s * (1 - lr), lg - c * lg + s * lg, lb + c * (1 - lb) + s * lb, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        ))
    }
}
