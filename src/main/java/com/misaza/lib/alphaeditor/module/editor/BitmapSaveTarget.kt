package com.misaza.lib.alphaeditor.module.editor

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.sticker.Sticker
import o2.c_2
import p2.d_2
import java.io.File

class BitmapSaveTarget(private val activity: AlphaEditorActivity, private val file: File) :
    c_2<Bitmap>() {

    override fun j(resource: Bitmap, transition: d_2<in Bitmap>?) {
        // The layer gets a mutable copy, so the loaded resource stays unchanged.
        val resourceCopy = resource.copy(resource.config, true)
        activity.getEditorView().addLoadedBitmapLayer(file, resourceCopy, Sticker.StickerType.PHOTO)
    }

    override fun i(placeholder: Drawable?) {
    }

    override fun d(errorDrawable: Drawable?) {
        super.d(errorDrawable)
        // null is passed because this callback provides no exception.
        activity.getEditorView().onLoadFailed(null)
    }

}
