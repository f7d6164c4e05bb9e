package com.misaza.lib.gifpicker.ui.gif_picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.misaza.cupace.R
import com.misaza.lib.gifpicker.data.model.GIF
import kotlinx.coroutines.launch

/**
 * The GIF picker: trending GIFs, or search results paged as the list reaches its end.
 */
class GifPickerDialog : DialogFragment(), GifPickerAdapter.OnGifClickListener {

    var onGifPicked: ((GIF) -> Unit)? = null

    private lateinit var viewModel: GifPickerViewModel
    private val adapter = GifPickerAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_gif_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this)[GifPickerViewModel::class.java]
        val list = view.findViewById<RecyclerView>(R.id.rv_gifs)!!
        list.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Trending stays one page; a search asks for its next page at the end of the list.
                if (viewModel.getQuery().isNotEmpty() && viewModel.state.value is UiState.Success &&
                    !recyclerView.canScrollVertically(1)) viewModel.updatePage(viewModel.page + 1)
            }
        })
        view.findViewById<SearchView>(R.id.search_gif)!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                viewModel.updateQuery(query.trim())
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty()) viewModel.updateQuery("")
                return false
            }
        })
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.state.collect { state ->
                view.findViewById<View>(R.id.progress_gif)!!.visibility = visibleIf(state is UiState.Loading)
                view.findViewById<TextView>(R.id.text_gif_empty)!!.visibility = visibleIf(state is UiState.Empty)
                view.findViewById<TextView>(R.id.text_gif_error)!!.visibility = visibleIf(state is UiState.ErrorGeneral)
                // A new query starts from an empty list, so the adapter never takes new rows as added to old ones.
                if (state is UiState.Loading && viewModel.page == 0 || state is UiState.Empty || state is UiState.ErrorGeneral) {
                    adapter.updateItems(emptyList()) {}
                }
                // The adapter is given a copy: the view model keeps adding pages to its own list.
                if (state is UiState.Success) adapter.updateItems(state.value.toList()) { list.scrollToPosition(0) }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onGifClick(gif: GIF) {
        onGifPicked?.invoke(gif)
        dismiss()
    }

    private fun visibleIf(shown: Boolean) = if (shown) View.VISIBLE else View.GONE
}
