/*
 * Glide target that adds a loaded image file to the editor as a photo sticker layer, passing a
 * mutable copy of the bitmap, and reports a failed load to the editor view with no exception.
 */
package com.misaza.lib.alphaeditor.module.editor

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.sticker.Sticker
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File

class PhotoLayerTarget(private val activity: AlphaEditorActivity, private val file: File) :
    CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val resourceCopy = resource.copy(resource.config!!, true)
        activity.editorView.addLoadedBitmapLayer(file, resourceCopy, Sticker.StickerType.PHOTO)
    }

    /**
     * No cleanup needed since the layer got a copy.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        super.onLoadFailed(errorDrawable)
        activity.editorView.onLoadFailed(null)
    }

}
