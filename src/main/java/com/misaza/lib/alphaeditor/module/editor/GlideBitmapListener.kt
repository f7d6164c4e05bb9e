/*
 * Glide listener that adds each decoded bitmap to the editor view as a layer tied to its source
 * path, and lets the editor view handle load failures.
 */
package com.misaza.lib.alphaeditor.module.editor

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GlideBitmapListener(private val activity: AlphaEditorActivity, private val path: String) : RequestListener<Bitmap> {
    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: Target<Bitmap>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        activity.editorView.addBitmapLayerFromPath(path, resource)
        // Returning false lets Glide still deliver the bitmap to the request's target.
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>,
        isFirstResource: Boolean
    ): Boolean {
        return activity.editorView.onLoadFailed(e)
    }
}
