/*
 * Adapter that shows each string of items next to the icon at the same index in icons, and reuses
 * a recycled TextWithIconView when one is passed in.
 */
package sk.quabevan.photoframe.util.android

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class ListWithIconAdapter(context: Context, items: List<String>, private val icons: IntArray) : ArrayAdapter<String>(context, 0, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView as? TextWithIconView ?: TextWithIconView(context)
        // icons must be at least as long as items, or this throws for the later rows.
        v.setTextWithIcon(getItem(position), icons[position])
        return v
    }
}
