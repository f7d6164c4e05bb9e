package com.misaza.lib.gifpicker.data.repository.remote.response

import y8.c_2

/**
 * Eleven format slots, all non-null and of the same MediaDto type; a new format needs its own
 * property.
 */
data class MediaFormatDto(
        @c_2("gif") val gif: MediaDto,
        @c_2("loopedmp4") val loopedmp4: MediaDto,
        @c_2("mediumgif") val mediumgif: MediaDto,
        @c_2("mp4") val mp4: MediaDto,
        @c_2("nanogif") val nanogif: MediaDto,
        @c_2("nanomp4") val nanomp4: MediaDto,
        @c_2("nanowebm") val nanowebm: MediaDto,
        @c_2("tinygif") val tinygif: MediaDto,
        @c_2("tinymp4") val tinymp4: MediaDto,
        @c_2("tinywebm") val tinywebm: MediaDto,
        @c_2("webm") val webm: MediaDto
)
