/*
 * Gson target for one result object, each property bound to the JSON key in its SerializedName.
 */
package com.misaza.lib.gifpicker.data.repository.remote.response

import com.google.gson.annotations.SerializedName

/**
 * Gson sets fields by reflection, so a missing key leaves null in a non-null property; Any-typed
 * composite, flags and tags hold Gson's generic maps, lists or primitives.
 */
data class GIFDto(
    @SerializedName("bg_color") val bg_color: String,
    @SerializedName("composite") val composite: Any,
    @SerializedName("created") val created: Double,
    @SerializedName("flags") val flags: List<Any>,
    @SerializedName("h1_title") val h1_title: String,
    @SerializedName("hasaudio") val hasaudio: Boolean,
    @SerializedName("hascaption") val hascaption: Boolean,
    @SerializedName("id") val id: String,
    @SerializedName("itemurl") val itemurl: String,
    @SerializedName("media") val media: List<MediaFormatDto>,
    @SerializedName("shares") val shares: Int,
    @SerializedName("source_id") val source_id: String,
    @SerializedName("tags") val tags: List<Any>,
    @SerializedName("title") val title: String,
    @SerializedName("url") val url: String
)
