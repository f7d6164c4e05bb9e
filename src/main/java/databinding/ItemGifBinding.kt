/*
 * Inflates one GIF list cell and keeps its image view. The root doubles as layoutGif, so both
 * names point at the same ConstraintLayout.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.misaza.cupace.R

/**
 * View binding of item_gif, written by hand.
 */
class ItemGifBinding private constructor(val root: ConstraintLayout) {
    val layoutGif: ConstraintLayout = root
    /**
     * The !! throws at construction if the layout lacks image_gif.
     */
    val imageGif: ImageView = root.findViewById<ImageView>(R.id.image_gif)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemGifBinding {
            // The parent is passed only so the root's LayoutParams are built for it. Attaching is
            // done by hand below, so the returned root is always the inflated view, never the
            // parent.
            val view: View = inflater.inflate(R.layout.item_gif, parent, false)
            // With attachToParent true, a null parent throws NullPointerException.
            if (attachToParent) parent!!.addView(view)
            // The layout's root must be a ConstraintLayout, or this cast throws.
            return ItemGifBinding(view as ConstraintLayout)
        }
    }
}
