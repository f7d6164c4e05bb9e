/*
 * Composes a base bitmap with its sticker layers and writes the result as PNG, either to a file in
 * the destination folder or into the shared Pictures collection, then reports through
 * SaveCallback. AsyncTask sets the order: onPreExecute shows a progress dialog, doInBackground
 * draws, optionally trims and saves, and onPostExecute dismisses the dialog and calls the
 * listener. The fields savedFile, savedUri and thumbnailFile carry results from the worker thread
 * to finishSave. An exception in the main save yields false; a thumbnail failure is only logged.
 */
package com.misaza.lib.alphaeditor.module.editor

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import app.helpers.Analytics
import app.helpers.CrashHandler
import app.image.BitmapTrimmer
import app.image.FileUtils
import app.sticker.Sticker
import com.misaza.lib.alphaeditor.StyleRes
import com.misaza.lib.alphaeditor.AlphaEditorOptions
import com.misaza.lib.alphaeditor.StringRes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference

class SaveImageTask internal constructor(
    activity: Activity,
    private var progressDialog: ProgressDialog?,
    private val originalBitmap: Bitmap,
    private val options: AlphaEditorOptions,
    private val layers: ArrayList<Sticker>,
    private val bgMatrixValues: FloatArray,
    private val compressQuality: Int,
    private val listener: SaveCallback
) : AsyncTask<Void?, Void?, Boolean>() {
    private var savedFile: File? = null
    private var thumbnailFile: File? = null
    private var savedUri: Uri? = null
    /**
     * Held weakly so the task does not keep a finished activity alive; each use dereferences it
     * with !!, so a cleared reference throws NullPointerException at that step.
     */
    private val activityRef = WeakReference(activity)

    /**
     * Results are delivered on the main thread; thumbnailFile is null whenever no thumbnail was
     * made or the media-scanner path is taken.
     */
    interface SaveCallback {
        fun onImageSaved(file: File?, imageUri: Uri?, thumbnailFile: File?)
        fun onSaveFailed()
    }

    /**
     * Writes the bitmap as PNG to public picture storage and returns its Uri. Android 10 and later
     * insert a MediaStore row under Pictures/<app name>; earlier versions write a file there
     * directly, falling back to a MediaStore row at that same path if the file can't be opened.
     * For fileName IMG_1 the file is IMG_1.png, while the display name stays IMG_1.
     */
    private fun saveToStorage(bitmap: Bitmap, fileName: String): Uri? {
        val fileNameWithExt = "$fileName.png"
        var imageUri: Uri? = null

        var isLegacy = false
        var legacyImageFile: File? = null
        var outputStream: OutputStream?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // save using media store provider
            val resolver: ContentResolver = activityRef.get()!!.contentResolver
            val contentValues = ContentValues()

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            contentValues.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + options.mAppName
            )

            // Uses the primary external volume's collection when that volume is listed, otherwise
            // the generic external images collection.
            imageUri = resolver.insert(if (MediaStore.getExternalVolumeNames(activityRef.get()!!).contains("external_primary")) {
                MediaStore.Images.Media.getContentUri("external_primary")
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }, contentValues)

            // insert may return null, leaving the stream null so the compress call below throws
            // and the caller reports failure.
            outputStream = imageUri?.let { resolver.openOutputStream(it) }
        } else { // save in default file storage
            val imageDir = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                ).toString() + File.separator + options.mAppName
            )
            // A failed mkdirs is only logged; the FileOutputStream below then throws and the
            // MediaStore fallback runs.
            if (!imageDir.exists()) {
                val status = imageDir.mkdirs()
                Analytics.logEvent(
                    activityRef.get(),
                    if (status) "alphaedt_mkdirs_success" else "alphaedt_mkdirs_failed"
                )
            }
            legacyImageFile = File(imageDir, fileNameWithExt)
            try {
                outputStream = FileOutputStream(legacyImageFile)
                // Set only once the stream is open, so the fallback path keeps returning its
                // MediaStore Uri.
                isLegacy = true
            } catch (e: Exception) {
                val resolver: ContentResolver = activityRef.get()!!.contentResolver
                val contentValues = ContentValues()

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                contentValues.put(MediaStore.MediaColumns.DATA, legacyImageFile.toString())
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())

                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                outputStream = imageUri?.let { resolver.openOutputStream(it) }
            }
        }

        val saved = bitmap.compress(
            Bitmap.CompressFormat.PNG,
            this.compressQuality,
            outputStream!!
        )
        if (saved) {
            outputStream.flush()
            outputStream.close()
            if (isLegacy) {
                savedFile = legacyImageFile
                // The legacy path returns a file Uri, which finishSave recognizes by its scheme
                // and sends to the media scanner.
                imageUri = Uri.fromFile(savedFile)
            }
        } else {
            outputStream.close()
            // Removes the inserted row so a failed write leaves no empty entry in the collection.
            if (imageUri != null) activityRef.get()!!.contentResolver.delete(imageUri, null, null)
            throw IOException("Failed to save the image")
        }

        return imageUri
    }

    override fun doInBackground(vararg voids: Void?): Boolean {
        // Progress marker written into error logs: 0 before drawing, 1 while drawing layers, 2
        // while trimming, 3 once composition is done; an exception during trimming logs lastStep:
        // 2.
        var lastStep = 0

        try {
            // A mutable ARGB_8888 copy lets a Canvas draw on it without touching the source
            // bitmap.
            val drawing = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
            // With no layers the plain copy is saved unchanged and trimming is skipped.
            if (layers.size > 0) {
                val canvas = Canvas(drawing)
                lastStep = 1
                for (sticker in layers) {
                    sticker.drawWithBackground(canvas, this.bgMatrixValues)
                }
                lastStep = 2
                if (options.mAutoTrimTransparentOuterArea) {
                    // The trim box is measured on the composed image, then the bitmap is cleared
                    // and the layers redrawn with a matrix mapping that box onto the target area.
                    val trimmedBounds = BitmapTrimmer.trimTransparentBorders(drawing)
                    drawing.eraseColor(Color.TRANSPARENT)

                    // Target area insets the bitmap by 16 px on every side; a 1080x1920 bitmap
                    // gives 16,16 to 1064,1904.
                    val targetRect = RectF(
                        16f,
                        16f,
                        (drawing.width - 16).toFloat(),
                        (drawing.height - 16).toFloat()
                    )

                    val newPaintMatrix = Matrix()
                    // CENTER keeps aspect ratio and centers the result: a 500x500 trim box in a
                    // 1048x1888 target scales by 2.096 to 1048x1048 and sits 420 px down inside
                    // it.
                    newPaintMatrix.setRectToRect(
                        trimmedBounds.toRectF(),
                        targetRect,
                        Matrix.ScaleToFit.CENTER
                    )
                    for (sticker in layers) {
                        sticker.drawWithBackgroundMatrix(
                            canvas,
                            this.bgMatrixValues,
                            newPaintMatrix
                        )
                    }
                    Log.d(
                        "Trimmed Image Size",
                        "W: " + drawing.width + ", H: " + drawing.height + String.format(
                            ", POINTS: " + "left:" + "%d" + " | " + "top:" + "%d" + " | " + "right:" + "%d" + " | " + "bottom:" + "%d",
                            *arrayOf<Any>(
                                trimmedBounds.left,
                                trimmedBounds.top,
                                trimmedBounds.right,
                                trimmedBounds.bottom
                            )
                        )
                    )
                }
                lastStep = 3
            }
            val rootDirPath = options.mDestPath.toString()
            val fileName = FileUtils.buildFileName(options.mDestPrefixName ?: "", "")
            val rootDir = File(rootDirPath)
            if (!rootDir.exists()) {
                rootDir.mkdirs()
            }
            val savedFilePath = File(rootDirPath, "$fileName.png")
            // Set for both branches; on the legacy gallery path saveToStorage replaces it with the
            // file it wrote.
            savedFile = savedFilePath
            if (!options.mSaveImageToGallery) {
                // use closes the stream even when the compress check throws.
                FileOutputStream(savedFilePath).use { out ->
                    val saved = drawing.compress(
                        Bitmap.CompressFormat.PNG,
                        this.compressQuality,
                        out
                    )
                    if (!saved) throw IOException("Failed to save the image")
                    out.flush()
                }
            } else {
                savedUri = saveToStorage(drawing, fileName)
            }

            // A failed thumbnail is only logged; the image itself is already saved
            try {
                // Thumbnails are made only for plain file saves, never for gallery saves.
                if (!options.mSaveImageToGallery && options.mGenerateThumbnail) {
                    thumbnailFile = FileUtils.saveBitmapToFile(
                        activityRef.get(),
                        rootDirPath,
                        drawing,
                        activityRef.get()!!.getString(StringRes.thumbnailName),
                        options.mThumbnailSize
                    )
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
                CrashHandler.logError(
                    "Null Failed to save image to gallery. lastStep: $lastStep",
                    e
                )
            } catch (e: Exception) {
                e.printStackTrace()
                CrashHandler.logError(
                    "Failed to save image to gallery. lastStep: $lastStep", e
                )
            }

            return true
        } catch (e: NullPointerException) {
            e.printStackTrace()
            CrashHandler.logError("Null Failed to save image to gallery. lastStep: $lastStep", e)
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            CrashHandler.logError("Failed to save image to gallery. lastStep: $lastStep", e)
            return false
        }
    }

    override fun onPostExecute(result: Boolean) {
        finishSave(result)
    }

    private fun finishSave(result: Boolean) {
        // If the activity is gone, neither the dialog nor the listener is touched.
        if (activityRef.get()!!.isDestroyed) return

        progressDialog!!.dismiss()

        if (!result) {
            listener.onSaveFailed()
            return
        }

        // A file-scheme Uri comes only from the legacy write in saveToStorage; the scanner
        // registers that file with the media index, and its callback may arrive off the main
        // thread, hence the hop to the UI thread.
        if (savedUri != null && savedUri.toString().startsWith("file")) { // call for MediaScanner to add image to gallery
            MediaScannerConnection.scanFile(
                activityRef.get(),
                arrayOf(savedFile.toString()),
                null
            ) { path, scannedUri ->
                activityRef.get()!!.runOnUiThread {
                    // Falls back to a plain file Uri when the scan yields none.
                    if (scannedUri != null && scannedUri.toString().isNotEmpty()) {
                        listener.onImageSaved(savedFile, scannedUri, null)
                    } else {
                        listener.onImageSaved(savedFile, Uri.fromFile(savedFile), null)
                    }
                }
            }
        } else {
            listener.onImageSaved(savedFile, savedUri, thumbnailFile)
        }
    }

    /**
     * Any dialog passed in is dismissed and replaced by a fresh one.
     */
    override fun onPreExecute() {
        if (progressDialog != null) if (progressDialog!!.isShowing) progressDialog!!.dismiss()

        progressDialog = ProgressDialog(
            activityRef.get(),
            StyleRes.progressDialogTheme
        )

        progressDialog!!.apply {
            this.isIndeterminate = true
            this.setMessage(activityRef.get()!!.resources.getString(StringRes.savingImage))
            // Not cancelable by back or outside touch, so the user waits for the save to end.
            this.setCancelable(false)
            this.setCanceledOnTouchOutside(false)
            show()
        }
    }
}
