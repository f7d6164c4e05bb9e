/*
 * Gson target for one entry of GIFDto.media, mapping each format key to its own MediaDto
 * rendition.
 */
package com.misaza.lib.gifpicker.data.repository.remote.response

import com.google.gson.annotations.SerializedName

/**
 * All eleven formats are typed non-null, but Gson leaves null for any key absent from the JSON.
 */
data class MediaFormatDto(
        @SerializedName("gif") val gif: MediaDto,
        @SerializedName("loopedmp4") val loopedmp4: MediaDto,
        @SerializedName("mediumgif") val mediumgif: MediaDto,
        @SerializedName("mp4") val mp4: MediaDto,
        @SerializedName("nanogif") val nanogif: MediaDto,
        @SerializedName("nanomp4") val nanomp4: MediaDto,
        @SerializedName("nanowebm") val nanowebm: MediaDto,
        @SerializedName("tinygif") val tinygif: MediaDto,
        @SerializedName("tinymp4") val tinymp4: MediaDto,
        @SerializedName("tinywebm") val tinywebm: MediaDto,
        @SerializedName("webm") val webm: MediaDto
)
