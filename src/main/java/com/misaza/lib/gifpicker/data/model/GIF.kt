/*
 * Holds one item's id, title, link, and thumbnail and original renditions with size and dims.
 */
package com.misaza.lib.gifpicker.data.model

data class GIF(
    val id: String,
    val title: String,
    val url: String,
    val thumbUrl: String,
    val thumbSize: Int,
    val thumbDims: List<Int>,
    val oriUrl: String,
    val oriSize: Int,
    val oriDims: List<Int>,
)
