package com.misaza.lib.gifpicker.data.repository.remote.response

import y8.c_2

/**
 * Maps the JSON keys next and results of one search response.
 */
data class ResponseSearch(
    @c_2("next")
    val next: String,
    @c_2("results")
    val results: List<GIFDto>
)
