/*
 * Holds the state of one text sticker (text, font asset path, colors, stroke width and an
 * alignment code) and renders it into a bitmap. The public constructor fills in defaults and calls
 * initPaints, which builds a fill Paint and a stroke Paint, loads the font through loadFont and
 * computes the pixel text size. renderBitmap then measures every line and draws the stroke pass
 * under the fill pass. Only the plain fields travel through a Parcel, so a copy rebuilt from one
 * has no paints until initPaints runs. renderBitmap runs it on demand, but loadFont and
 * setAlignment use the paints directly and need it first.
 */
package app.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import app.helpers.Analytics
import com.misaza.lib.alphaeditor.StringRes

class TextLayer : Parcelable {
    /**
     * Pixel size set by initPaints; stays 0 on an instance read from a Parcel until initPaints
     * runs.
     */
    private var textSize: Int = 0
    /**
     * Null until initPaints; renderBitmap checks this to decide whether to build the paints.
     */
    private var fillPaint: Paint? = null
    private var strokePaint: Paint? = null
    private var defaultText: String? = ""
    @JvmField
    var text: String? = null
    // Alignment codes: 2 = left, 3 = center, 4 = right
    private var alignment: Int = 0
    @JvmField
    var fontPath: String? = null
    @JvmField
    var textColor: Int = 0
    @JvmField
    var strokeColor: Int = 0
    /**
     * Pixels; renderBitmap also uses it as padding, adding four times it to the bitmap width and
     * twice it to the height.
     */
    @JvmField
    var strokeWidth: Int = 0
    @JvmField
    var isDefaultText: Boolean = false
    @JvmField
    var fontFileName: String? = null
    @JvmField
    var fontName: String? = null

    constructor(context: Context, font: String) {
        this.defaultText = context.resources.getString(StringRes.default_text)
        this.text = this.defaultText
        this.alignment = 3
        this.fontPath = font
        this.textColor = Color.WHITE
        this.strokeColor = Color.BLACK
        this.strokeWidth = 20
        this.isDefaultText = true
        initPaints(context)
    }

    private fun stripDirectory(fontFilePath: String): String {
        return if (fontFilePath.contains("/")) fontFilePath.substring(
            fontFilePath.lastIndexOf('/') + 1
        ) else fontFilePath
    }

    private fun firstPathSegment(fontName: String): String {
        return if (fontName.contains("/")) fontName.split("/".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()[0] else fontName
    }

    fun initPaints(context: Context) {
        // Only an empty default text is reloaded from resources; the text field itself is not
        // touched here.
        if (this.defaultText!!.isEmpty()) {
            this.defaultText = context.resources.getString(StringRes.default_text)
        }
        this.fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
        fillPaint!!.setFilterBitmap(true)
        this.strokePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
        strokePaint!!.setFilterBitmap(true)
        // Must come after both paints exist, since loadFont sets the typeface on each of them.
        reloadFont(context)
        // Adding 0.5 before truncating rounds to nearest: density 2.0 gives 80.5, stored as 80.
        this.textSize = ((40.0f * context.resources.displayMetrics.density) + 0.5f).toInt()
        var align: Paint.Align = Paint.Align.CENTER
        // Codes 2 and 4 pick left and right; 3 and any other value keep center.
        when (this.alignment) {
            2 -> align = Paint.Align.LEFT
            4 -> align = Paint.Align.RIGHT
        }
        fillPaint!!.setTextAlign(align)
        strokePaint!!.setTextAlign(align)
    }

    private fun reloadFont(context: Context) {
        loadFont(context, this.fontPath!!)
    }

    fun renderBitmap(context: Context): Bitmap {
        if (fillPaint == null) {
            initPaints(context)
        }
        var fillPaint: Paint = this.fillPaint!!
        var strokePaint: Paint = this.strokePaint!!
        val text: String = this.text!!
        // Trailing empty lines are dropped: "Hi\n\n" gives one line, and empty text gives no
        // lines, so nothing is drawn.
        val lines: Array<String> =
            text.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val lineSpacing: Int = this.textSize / 8
        fillPaint.setTextSize(textSize.toFloat())
        fillPaint.color = this.textColor
        strokePaint.setStyle(Paint.Style.STROKE)
        strokePaint.setStrokeJoin(Paint.Join.ROUND)
        strokePaint.setStrokeWidth(strokeWidth.toFloat())
        strokePaint.setTextSize(textSize.toFloat())
        strokePaint.color = this.strokeColor
        val ascent: Float = -fillPaint.ascent()
        // Starts as the whole text and is replaced by the first line with a positive width; only
        // the widest line sets the bitmap width.
        var longestLine: String = text
        var maxWidth: Float = 0.0f
        for (line: String in lines) {
            val width: Float = fillPaint.measureText(line)
            if (width > maxWidth) {
                longestLine = line
                maxWidth = width
            }
        }
        // A 200-pixel line with the default stroke 20 gives 200 + 80 = 280.
        val width: Int = (fillPaint.measureText(longestLine) + ((4 * strokeWidth).toFloat())).toInt()
        var height: Int = ((ascent + fillPaint.descent() + 1.0f) + ((2 * strokeWidth).toFloat())).toInt()
        // With no lines the single-line height above is kept. Otherwise, if ascent is 75, descent
        // 20 and spacing 10, two lines give 210 + 1 + 40 = 251.
        if (lines.size > 0) {
            height =
                (((ascent + fillPaint.descent() + lineSpacing.toFloat()) * lines.size) + 1.0f + ((2 * strokeWidth).toFloat())).toInt()
        }
        var bitmap: Bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_4444
        )
        val canvas: Canvas = Canvas(bitmap)
        for (i in lines.indices) {
            val line: String = lines.get(i)
            // The first baseline sits one stroke width plus the ascent below the top; later rows
            // step down by textSize plus lineSpacing.
            val y: Float =
                ascent + strokeWidth.toFloat() + ((textSize + lineSpacing) * i).toFloat()
            // This value is kept for right alignment, where text ends at x, leaving two stroke
            // widths of margin on the right.
            var x: Float = (width - (strokeWidth * 2)).toFloat()
            when (fillPaint.getTextAlign()) {
                Paint.Align.LEFT -> x = strokeWidth.toFloat()
                Paint.Align.CENTER -> x = width.toFloat() / 2
                else -> {}
            }
            // The stroke is drawn first so that the fill pass covers its inner half.
            if (strokeWidth > 0) {
                canvas.drawText(line, x, y, strokePaint)
            }
            canvas.drawText(line, x, y, fillPaint)
        }
        return bitmap
    }

    /**
     * On success it records the full path, the part after the last slash ("serif/Bold.ttf" gives
     * "Bold.ttf") and the part before the first slash ("serif"). If the asset fails to load, it
     * shows a toast, returns false and keeps the old font fields.
     */
    fun loadFont(context: Context, fontName: String): Boolean {
        try {
            val typeFace: Typeface = Typeface.createFromAsset(context.assets, "fonts/$fontName")
            fillPaint!!.typeface = typeFace
            strokePaint!!.typeface = typeFace
            this.fontPath = fontName
            this.fontFileName = this.stripDirectory(fontName)
            this.fontName = this.firstPathSegment(fontName)
            return true
        } catch (e: Exception) {
            Toast.makeText(context, StringRes.font_load_error, Toast.LENGTH_SHORT).show()
            return false
        }
    }

    fun setAlignment(context: Context?, alignment: Int) {
        val align: Paint.Align
        // Only codes 2, 3 and 4 are accepted; any other value returns before the paints or the
        // stored code change, and a null context skips the analytics event.
        when (alignment) {
            2 -> align = Paint.Align.LEFT
            3 -> align = Paint.Align.CENTER
            4 -> align = Paint.Align.RIGHT
            else -> {
                return
            }
        }
        fillPaint!!.setTextAlign(align)
        strokePaint!!.setTextAlign(align)
        this.alignment = alignment
        if (context != null) {
            Analytics.logEventWithParams(
                context,
                "textedt_change_alignment",
                Analytics.EventParams()
                    .putString("text_alignment", align.name)
            )
        }
    }

    /**
     * Marks the layer as default again, so hasText reports false afterward.
     */
    fun resetToDefaultText() {
        this.text = this.defaultText
        this.isDefaultText = true
    }

    /**
     * True only when the text is not the default text and is non-empty.
     */
    fun hasText(): Boolean {
        return !this.isDefaultText && !this.text.isNullOrEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in the Parcel constructor; paints and textSize are
     * not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.defaultText)
        dest.writeString(this.text)
        dest.writeString(this.fontPath)
        dest.writeString(this.fontFileName)
        dest.writeString(this.fontName)
        dest.writeInt(this.alignment)
        dest.writeInt(this.textColor)
        dest.writeInt(this.strokeColor)
        dest.writeInt(this.strokeWidth)
        dest.writeByte((if (this.isDefaultText) 1 else 0).toByte())
    }

    private constructor(parcel: Parcel) {
        this.defaultText = parcel.readString()
        this.text = parcel.readString()
        this.fontPath = parcel.readString()
        this.fontFileName = parcel.readString()
        this.fontName = parcel.readString()
        this.alignment = parcel.readInt()
        this.textColor = parcel.readInt()
        this.strokeColor = parcel.readInt()
        this.strokeWidth = parcel.readInt()
        this.isDefaultText = parcel.readByte().compareTo(0.toByte()) != 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextLayer> = object : Parcelable.Creator<TextLayer> {
            override fun createFromParcel(parcel: Parcel): TextLayer {
                return TextLayer(parcel)
            }

            override fun newArray(size: Int): Array<TextLayer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
