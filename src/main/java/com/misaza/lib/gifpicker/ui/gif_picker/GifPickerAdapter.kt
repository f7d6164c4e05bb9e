/*
 * Shows GIF thumbnails in a RecyclerView, sizing each cell to its thumbnail's aspect ratio and
 * loading images with Glide. The owner replaces the whole list through updateItems, which appends
 * rows when the list grew and otherwise scrolls to top and resets every row. Taps are forwarded to
 * the OnGifClickListener.
 */
package com.misaza.lib.gifpicker.ui.gif_picker

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.misaza.cupace.R
import com.misaza.lib.gifpicker.data.model.GIF

import databinding.ItemGifBinding

class GifPickerAdapter(
    private val listener: OnGifClickListener,
) : RecyclerView.Adapter<GifPickerAdapter.GifViewHolder>() {

    private var items: List<GIF> = arrayListOf()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): GifViewHolder {
        val binding = ItemGifBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return GifViewHolder(binding)
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)

        // The lambda reads the current items list when tapped, paired with the position captured
        // at bind time.
        holder.itemView.setOnClickListener { listener.onGifClick(items[position]) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateItems(gifs: List<GIF>, backToTop: () -> Unit) {
        val prevCount = items.size
        val newCount = gifs.size
        items = gifs

        Log.d("GifPicker", "GIF_PICKER Holder Size. prev:$prevCount ${items.hashCode()} || new:$newCount ${gifs.hashCode()}")

        // Growth is treated as a new page: going from 25 to 50 items inserts 25 rows at position
        // 25. Any other change, including an equal size, clears and reinserts all rows after
        // backToTop.
        if (newCount > prevCount) {
            Log.d("GifPicker", "GIF_PICKER Adapter notify insert")
            notifyItemRangeInserted(prevCount, newCount - prevCount)
        } else {
            backToTop()
            notifyItemRangeRemoved(0, prevCount)
            notifyItemRangeInserted(0, newCount)
            Log.d("GifPicker", "GIF_PICKER Adapter notify changed")
        }
    }

    class GifViewHolder(private val binding: ItemGifBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(gif: GIF) {
            // Keep the thumbnail's aspect ratio
            val constraintSet = ConstraintSet()
            constraintSet.clone(binding.layoutGif)
            // thumbDims holds width then height, so 200.0 and 150.0 give the ratio "200:150".
            val thumbSize = "${gif.thumbDims[0].toInt()}:${gif.thumbDims[1].toInt()}"
            constraintSet.setDimensionRatio(binding.imageGif.id, thumbSize)
            constraintSet.applyTo(binding.layoutGif)
            Glide.with(binding.root.context).load(gif.thumbUrl).placeholder(R.drawable.gif_placeholder)
                .into(binding.imageGif)

        }
    }

    interface OnGifClickListener {
        fun onGifClick(gif: GIF)
    }

}
