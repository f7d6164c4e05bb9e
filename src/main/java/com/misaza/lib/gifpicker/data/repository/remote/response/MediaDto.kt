package com.misaza.lib.gifpicker.data.repository.remote.response

import y8.c_2

/**
 * preview is the only nullable field; dims length is not fixed here.
 */
data class MediaDto(
    @c_2("dims")
    val dims: List<Int>,
    @c_2("duration")
    val duration: Double,
    @c_2("preview")
    val preview: String?,
    @c_2("size")
    val size: Int,
    @c_2("url")
    val url: String
)
