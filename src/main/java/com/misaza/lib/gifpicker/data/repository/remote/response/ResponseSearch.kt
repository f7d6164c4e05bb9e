/*
 * Gson model of a search response: a cursor for the next page plus the GIF DTOs.
 */
package com.misaza.lib.gifpicker.data.repository.remote.response

import com.google.gson.annotations.SerializedName

data class ResponseSearch(
    @SerializedName("next")
    val next: String,
    @SerializedName("results")
    val results: List<GIFDto>
)
