/*
 * Decodes GIF files into Movie objects and offers a picker dialog for choosing one. After a pick,
 * a coroutine in the activity's lifecycle scope downloads the GIF into the cache folder and
 * decodes it on the IO dispatcher. The Movie and its file then go to the callback back on the main
 * thread, and a failed download shows only a toast.
 */
package app.image

import android.graphics.Movie
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.misaza.cupace.R
import com.misaza.lib.gifpicker.ui.gif_picker.GifPickerDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import manager.GiphyManager
import result.NetworkResult
import java.io.File

class GifHelper {

    /**
     * A null file gives null without touching the disk.
     */
    fun loadMovie(file: File?): Movie? = file?.let { Movie.decodeFile(it.path) }

    companion object {
        val instance = GifHelper()

        /**
         * Shows the picker; the chosen GIF is downloaded into the cache folder, decoded, and
         * handed to cb with its file.
         */
        fun showGifPicker(activity: FragmentActivity, fm: FragmentManager, cb: (Movie?, File) -> Unit) {
            val dialog = GifPickerDialog()
            dialog.onGifPicked = { gif ->
                activity.lifecycleScope.launch {
                    // Named by the GIF's id, so picking the same GIF again writes to the same
                    // cache file.
                    val file = File(activity.cacheDir, "gif_${gif.id}.gif")
                    if (GiphyManager.provideRepository().download(gif.oriUrl, file) is NetworkResult.Success) {
                        cb(withContext(Dispatchers.IO) { instance.loadMovie(file) }, file)
                    } else {
                        Toast.makeText(activity, R.string.gif_download_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            dialog.show(fm, "gif_picker")
        }
    }
}
