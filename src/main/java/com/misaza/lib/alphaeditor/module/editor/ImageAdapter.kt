package com.misaza.lib.alphaeditor.module.editor

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.sticker.LabeledText
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.misaza.lib.alphaeditor.IdRes
import com.misaza.lib.alphaeditor.LayoutRes

class ImageAdapter(
    private val context: Context,
    private val itemClickListener: OnItemClickListener,
    private val itemLongClickListener: OnItemLongClickListener
) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {

    companion object {
        /**
         * Row 0 is always the add tile. Each photo sits one row after its index in images.
         */
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
    }

    // List of images
    private var images: ArrayList<LabeledText> = ArrayList()

    // Interface for listen click event
    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int, viewType: Int)
    }

    // Interface for listener long click event
    interface OnItemLongClickListener {
        fun onItemLongClick(v: View?, position: Int, viewType: Int): Boolean
    }

    /**
     * Provide a reference to the views for each data item.
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    inner class ImageViewHolder(itemView: View, viewType: Int) :
        RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById<ImageView>(IdRes.image)!!

        /**
         * initialize the view holder on create
         *
         * @param itemView  item view in the RecyclerView
         * @param viewType  Type of the view
         */
        init {
            itemView.setOnClickListener { v ->
                itemClickListener.onItemClick(v, bindingAdapterPosition - 1, viewType)
            }
            itemView.setOnLongClickListener { v -> itemLongClickListener.onItemLongClick(v, bindingAdapterPosition - 1, viewType) }
        }
    }

    /**
     * Notify the adapter that an image was inserted
     *
     * @param position position where was inserted
     */
    fun notifyImageInserted(position: Int) {
        // Converts an images index to its row behind the add tile. For example, index 0 becomes
        // row 1.
        notifyItemInserted(position + 1)
    }

    /**
     * Called when RecyclerView needs a new ImageViewHolder of the given type to represent
     * an item.This new ImageViewHolder should be constructed with a new View that can represent
     * the items of the given type.
     *
     * @param parent    ViewGroup where the new View will be added after it is bound to
     * an adapter position
     * @param viewType  The view type of the new View
     * @return  A new ImageViewHolder that holds an View of the given view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val layout = if (viewType == TYPE_ADD) {
            LayoutRes.picpick_row_action
        } else {
            LayoutRes.picpick_row
        }
        val view =
            LayoutInflater.from(parent.context).inflate(layout, parent, false)

        return ImageViewHolder(view, viewType)
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the RecyclerView.ViewHolder.itemView to reflect the item at the
     * given position.
     *
     * @param holder    ImageViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set
     * @param position  position of the item within the adapter's data set
     */
    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        if (holder.itemViewType == TYPE_PHOTO) {
            // Row 1 shows images[0], row 2 shows images[1], and so on.
            val imagePath = images[position - 1].path
            val options = RequestOptions()
                .override(200, 200)
                .centerCrop()
            Glide.with(context)
                .load("file:$imagePath")
                .apply(options)
                .into(holder.imageView)
        }
    }

    /**
     * Assign a list of image paths
     *
     * @param images paths of the image
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setImages(images: ArrayList<LabeledText>) {
        // The caller's list is kept as is, not copied.
        this.images = images
        notifyDataSetChanged()
    }

    /**
     * Get the total size of the images list plus the add item
     *
     * @return  Total of the images list plus one
     */
    override fun getItemCount(): Int {
        // The add tile adds one row, so an empty list still gives a count of 1.
        return images.size + 1
    }

    /**
     * Return the view type of the item at position for the purposes
     * of view recycling.
     *
     * @param position  position to query
     * @return  integer value identifying the type of the view needed to represent the item at
     * position.Type codes need not be contiguous
     */
    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the add tile. Every other position is a photo.
        return if (position == 0) TYPE_ADD else TYPE_PHOTO
    }

}
