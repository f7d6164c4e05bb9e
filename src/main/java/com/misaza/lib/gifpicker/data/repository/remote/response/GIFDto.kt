package com.misaza.lib.gifpicker.data.repository.remote.response

import y8.c_2

/**
 * media is a list whose entries each bundle every format; composite, flags and tags stay untyped
 * as Any.
 */
data class GIFDto(
    @c_2("bg_color") val bg_color: String,
    @c_2("composite") val composite: Any,
    @c_2("created") val created: Double,
    @c_2("flags") val flags: List<Any>,
    @c_2("h1_title") val h1_title: String,
    @c_2("hasaudio") val hasaudio: Boolean,
    @c_2("hascaption") val hascaption: Boolean,
    @c_2("id") val id: String,
    @c_2("itemurl") val itemurl: String,
    @c_2("media") val media: List<MediaFormatDto>,
    @c_2("shares") val shares: Int,
    @c_2("source_id") val source_id: String,
    @c_2("tags") val tags: List<Any>,
    @c_2("title") val title: String,
    @c_2("url") val url: String
)
