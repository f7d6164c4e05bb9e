/*
 * Shows each font path in a list row: getView inflates a new row or reuses a recycled one through
 * the FontViewHolder kept as its tag. It then labels the row with the path's last segment and
 * passes the path with "fonts/" prepended to setFont.
 */
package solleto

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.misaza.lib.alphaeditor.IdRes
import com.misaza.lib.alphaeditor.customview.CustomFontTextView

/**
 * The context must be an Activity and each data entry a String, or the casts in getView fail.
 */
class FontListAdapter(
    private val context: Context,
    private val itemLayoutRes: Int,
    private var data: ArrayList<*>
) : ArrayAdapter<Any>(context, itemLayoutRes, data as ArrayList<Any>) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        var holder: FontViewHolder

        if (convertView == null) {
            val inflater: LayoutInflater = (context as Activity).getLayoutInflater()
            view = inflater.inflate(itemLayoutRes, parent, false)
            holder = FontViewHolder()
            holder.fontTextView = view.findViewById<CustomFontTextView>(IdRes.fontText)
            view.setTag(holder)
        } else {
            view = convertView
            holder = convertView.getTag() as FontViewHolder
        }

        val curFont: String = data.get(position) as String
        // the last path segment is shown as the font name
        val splitFont: Array<String?> =
            curFont.split("/".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
        // For "serif/Bold.ttf" the label is "Bold.ttf"; trailing empty pieces are dropped first,
        // so "serif/" gives "serif".
        val fileName: String? = splitFont[splitFont.size - 1]

        holder.fontTextView!!.setText(fileName)
        holder.fontTextView!!.setFont("fonts/" + curFont)

        return view
    }

    internal class FontViewHolder {
        var fontTextView: CustomFontTextView? = null
    }
}
