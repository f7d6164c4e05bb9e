package com.misaza.lib.alphaeditor.module.editor

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.GlideException
import n2.h_2

class GlideBitmapListener(private val activity: AlphaEditorActivity, private val path: String) : h_2<Bitmap> {
    override fun a(
        resource: Bitmap?,
        model: Any,
        target: o2.h_2<Bitmap>,
        dataSource: w1.a_2,
        isFirstResource: Boolean
    ): Boolean {
        // resource is passed on as received, including when it is null.
        activity.getEditorView().addBitmapLayerFromPath(path, resource)
        // Always returns false once the bitmap has been handed to the editor view.
        return false
    }

    override fun e(
        e: GlideException?,
        model: Any,
        target: o2.h_2<Bitmap>,
        isFirstResource: Boolean
    ): Boolean {
        // The editor view decides this callback's return value.
        return activity.getEditorView().onLoadFailed(e)
    }
}
