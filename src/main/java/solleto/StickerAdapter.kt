/*
 * Shows sticker images in a RecyclerView and reports clicks on them. onBindViewHolder loads each
 * path under the stickers asset folder through Glide as an itemSize square with center crop, and
 * copies the pack name, path and file name onto the holder. The holder forwards these values to
 * the current listener when its row is clicked.
 */
package solleto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.misaza.lib.alphaeditor.IdRes
import com.misaza.lib.alphaeditor.LayoutRes
import com.bumptech.glide.request.RequestOptions

/**
 * stickerPaths are relative to the stickers asset folder, and their count sets the item count.
 */
class StickerAdapter(
    private val context: Context,
    private val itemSize: Int,
    private val stickerPackName: String,
    private val stickerPaths: ArrayList<String>,
    private var listener: OnStickerClickListener?
) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface OnStickerClickListener {
        fun onStickerClick(
            view: View?,
            stickerPackName: String?,
            stickerPath: String?,
            stickerName: String?
        )
    }

    /**
     * Keeps the text after the last slash, so "pack/cat.png" becomes "cat.png"; a path without a
     * slash is returned as it is.
     */
    fun stripDirectory(path: String): String {
        var path: String = path
        if (path.contains("/")) {
            path = path.substring(path.lastIndexOf('/') + 1)
        }
        return path
    }

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        Glide.with(context.getApplicationContext())
            .load("file:///android_asset/stickers/" + stickerPaths.get(position))
            .apply(RequestOptions().override(itemSize, itemSize).centerCrop())
            .into(holder.imageView)

        // onClick reads these lateinit fields, so they must be set here before any click;
        // rewriting them on each bind makes a recycled holder report its current item.
        holder.stickerPackName = stickerPackName
        holder.stickerPath = stickerPaths.get(position)
        holder.stickerName = stripDirectory(holder.stickerPath)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val itemView: View = inflater.inflate(LayoutRes.stickerItem, parent, false)
        return StickerViewHolder(itemView)
    }

    /**
     * A new listener takes effect on the next click of every existing holder, because onClick
     * reads the adapter's field.
     */
    fun setOnStickerClickListener(listener: OnStickerClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return stickerPaths.size
    }

    inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val imageView: ImageView
        lateinit var stickerPackName: String
        lateinit var stickerPath: String
        lateinit var stickerName: String

        override fun onClick(view: View) {
            if (listener != null) {
                listener!!.onStickerClick(view, stickerPackName, stickerPath, stickerName)
            }
        }

        init {
            imageView = itemView.findViewById<ImageView>(IdRes.simpleDraweeEmojiSticker)!!
            itemView.setOnClickListener(this)
        }
    }
}
