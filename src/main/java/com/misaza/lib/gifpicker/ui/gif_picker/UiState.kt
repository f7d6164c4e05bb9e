/*
 * GIF picker screen states; only Success carries a value, others use Nothing to fit any
 * UiState<T>.
 */
package com.misaza.lib.gifpicker.ui.gif_picker

sealed class UiState<out T> {

    object Idle : UiState<Nothing>()

    object Loading : UiState<Nothing>()

    data class ErrorGeneral(val message: String) : UiState<Nothing>()

    object Empty : UiState<Nothing>()

    data class Success<T>(
        val value: T
    ) : UiState<T>()
}
