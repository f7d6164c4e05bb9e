/*
 * Holds a rectangle's integer edges and converts them to a float RectF.
 */
package app.sticker

import android.graphics.RectF

class IntRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    fun toRectF(): RectF {
        return RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }
}
