/*
 * Glide target for the image the editor opens with: it passes a mutable copy of the loaded bitmap
 * to the activity's applyBitmap. On a failure it logs an analytics event with its own reason,
 * shows a short toast and finishes the activity. The out-of-memory and load-failure paths also set
 * LoadStatus.isFailed.
 */
package com.misaza.lib.alphaeditor.module.editor

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.Toast
import app.helpers.Analytics
import app.helpers.CrashHandler
import status.LoadStatus
import com.misaza.lib.alphaeditor.StringRes
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ImageLoadTarget(private val activity: AlphaEditorActivity) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            // Copied so the editor owns a mutable bitmap; a null config makes !! throw, which the
            // generic catch below handles.
            val res: Bitmap = resource.copy(resource.config!!, true)
            activity.applyBitmap(res)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            LoadStatus.isFailed = true
            Analytics.logEventWithParams(
                activity, "alphaedt_failed", Analytics.EventParams().putString(
                    "reason", "failed_init_load_glide_oom"
                )
            )
            Toast.makeText(
                activity.applicationContext, activity.getString(StringRes.failedLoadImage), Toast.LENGTH_SHORT
            ).show()
            activity.finish()
        } catch (e: Exception) {
            e.printStackTrace()
            Analytics.logEventWithParams(
                activity, "alphaedt_failed", Analytics.EventParams().putString(
                    "reason", "failed_init_load_bitmap"
                )
            )
            Toast.makeText(
                activity.applicationContext, activity.getString(StringRes.failedLoadImage), Toast.LENGTH_SHORT
            ).show()
            activity.finish()
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        super.onLoadFailed(errorDrawable)
        CrashHandler.logError("failed load photo background", null)
        Analytics.logEventWithParams(
            activity, "alphaedt_failed", Analytics.EventParams().putString(
                "reason", "failed_init_load_glide"
            )
        )
        Toast.makeText(
            activity, activity.resources.getString(StringRes.failedLoadPhoto),
            Toast.LENGTH_SHORT
        ).show()
        LoadStatus.isFailed = true
        activity.finish()
    }

    /**
     * Nothing to clear: the activity received its own copy, not Glide's bitmap.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
