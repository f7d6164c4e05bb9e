package app.image

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {
    /** prefix, the time to the millisecond, then suffix: "Paste_20240102_030405_678". */
    fun buildFileName(prefix: String, suffix: String): String =
        prefix + "_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + suffix

    /**
     * Writes bmp, scaled so its longer side is size px, as dirPath/name.png and returns the file.
     */
    fun saveBitmapToFile(ctx: Context?, dirPath: String, bmp: Bitmap, name: String, size: Int): File? {
        val ratio = size.toFloat() / maxOf(bmp.width, bmp.height)
        val scaled = Bitmap.createScaledBitmap(
            bmp, maxOf(1, (bmp.width * ratio).toInt()), maxOf(1, (bmp.height * ratio).toInt()), true
        )
        val file = File(dirPath, "$name.png")
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
