package app.helpers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream

class FileHelper {

    companion object {
        /**
         * Returns DISPLAY_NAME from the first row, or null when the provider returns no cursor, no
         * row or no such column.
         */
        private fun queryDisplayName(context: Context, uri: Uri): String? {
            var displayName: String? = null

            context.contentResolver.query(uri, null, null, null, null)?.use {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)

                if (nameIndex >= 0 && it.moveToFirst()) {
                    displayName = it.getString(nameIndex)
                }
            }

            return displayName
        }

        fun isFileUri(uri: Uri): Boolean {
            return (uri.scheme != null) && (uri.scheme == ContentResolver.SCHEME_FILE) && (uri.path != null)
        }

        // Returns the file directly for file URIs if allowed, otherwise copies the content into a temp file.
        // Returns null when the copy fails.
        fun getFileFromUri(
            context: Context,
            uri: Uri,
            allowDirectFile: Boolean
        ): File? {
            // In this case the caller gets the original file, which is neither copied nor marked
            // for deletion.
            if (allowDirectFile && isFileUri(uri)) {
                return File(uri.path!!)
            }

            // The display name becomes the suffix, so the extension is kept, for example
            // "temp_123photo.jpg". A null name gives the ".tmp" suffix.
            val tempFile = File.createTempFile(
                "temp_",
                queryDisplayName(context, uri),
                context.cacheDir
            )

            Log.e("FileHelper", "Temp filename: ${tempFile.name}")

            // On a copy error the partial temp file is deleted and null is returned.
            try {
                context.contentResolver.openInputStream(uri).use { inputStream ->
                    FileOutputStream(tempFile, false).use { outputStream ->
                        val buffer = ByteArray(4 * 1024)

                        while (true) {
                            val byteCount = inputStream!!.read(buffer)

                            // read returns -1 at the end of the stream.
                            if (byteCount <= 0) {
                                break
                            }

                            outputStream.write(buffer, 0, byteCount)
                        }

                        outputStream.flush()
                    }
                }
            } catch (e: Exception) {
                e.message?.let {
                    Log.e("FileHelper", "Failed to save file. err: $it")
                }
                e.printStackTrace()
                tempFile.delete()
                return null
            }

            // Deletion waits for a normal VM exit. Until then the copy stays in cacheDir.
            tempFile.deleteOnExit()

            return tempFile
        }
    }
}
