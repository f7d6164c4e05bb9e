/*
 * Gson target for one rendition: its URL, size, dims, duration and optional preview.
 */
package com.misaza.lib.gifpicker.data.repository.remote.response

import com.google.gson.annotations.SerializedName

data class MediaDto(
    @SerializedName("dims")
    val dims: List<Int>,
    @SerializedName("duration")
    val duration: Double,
    @SerializedName("preview")
    val preview: String?,
    @SerializedName("size")
    val size: Int,
    @SerializedName("url")
    val url: String
)
