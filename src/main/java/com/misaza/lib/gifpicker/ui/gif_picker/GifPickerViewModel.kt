/*
 * Holds paging state for the GIF picker and loads trending or search results from the Giphy
 * repository into the shared gifs list, publishing progress through state. loadData launches a
 * fetch coroutine and is skipped while the state is Loading. updatePage starts fetches for later
 * pages, and updateQuery resets everything for a new search. Results accumulate across pages, so
 * Success carries the same growing list each time.
 */
package com.misaza.lib.gifpicker.ui.gif_picker

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.misaza.lib.gifpicker.data.model.GIF

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import manager.GiphyManager
import mapper.GifMapper
import result.NetworkResult

class GifPickerViewModel : ViewModel() {

    private val mutableState: MutableStateFlow<UiState<List<GIF>>> = MutableStateFlow(UiState.Idle)
    val state: StateFlow<UiState<List<GIF>>> = mutableState

    /**
     * Appended once per loaded page and cleared only by updateQuery.
     */
    val gifs: MutableList<GIF> = arrayListOf()

    private var query: String = ""
    var page: Int = 0
        private set
    private var job: Job? = null

    init {
        loadData()
    }

    fun loadData() {
        Log.d("GifPicker", "GIF_PICKER loadData. Init state:${mutableState.value}")
        // Ignores calls while a fetch is running, so repeated scroll triggers don't stack
        // requests.
        if (mutableState.value == UiState.Loading) return
        Log.d("GifPicker", "GIF_PICKER loadData. isCoroutineActive=${viewModelScope.coroutineContext.isActive}")

        job = viewModelScope.launch {
            mutableState.value = UiState.Loading

            // An empty query loads trending results.
            val call = when {
                query.isEmpty() -> GiphyManager.provideRepository().getTrending(page)
                else -> GiphyManager.provideRepository().search(query, page)
            }

            when (call) {
                is NetworkResult.Success -> {
                    Log.d("GifPicker", "GIF_PICKER LoadData. Success=$call")
                    val data = GifMapper().toGifList(call.data.results)

                    // A non-empty page is appended. An empty page reports Empty only on page 0; an
                    // empty later page leaves Loading, which is reset to Idle below.
                    if (data.isNotEmpty()) {
                        gifs.addAll(data)
                        mutableState.value = UiState.Success(gifs)
                    } else if (data.isEmpty() && page == 0) {
                        mutableState.value = UiState.Empty
                    }
                }
                is NetworkResult.Failure -> {
                    Log.d("GifPicker", "GIF_PICKER LoadData. Failed: ${call.error}")
                    // Only the first page reports an error state
                    if (page == 0) {
                        mutableState.value = UiState.ErrorGeneral("")
                    }
                }
            }

            // If no branch set a new state (an empty later page or a later-page failure), the
            // state returns to Idle so loadData can run again.
            if (mutableState.value == UiState.Loading) {
                mutableState.value = UiState.Idle
            }
        }
    }

    fun updatePage(page: Int) {
        this.page = page
        // Page 0 is loaded by init or updateQuery, so only later pages start a fetch here.
        if (page > 0) {
            loadData()
        }
    }

    fun getQuery() = query

    /**
     * A repeated query is ignored. A new one cancels a running load and restarts from page 0 with
     * cleared results.
     */
    fun updateQuery(value: String) {
        if (query == value) return
        query = value
        job?.cancel()
        // The cancelled job may have left Loading set, and the guard in loadData would then block
        // the new load.
        mutableState.value = UiState.Idle
        updatePage(0)
        gifs.clear()
        loadData()
    }

}
