/*
 * One row of the EXIF list, built with the Anko layout DSL. It is a vertical layout with a bold
 * all-caps caption above a larger value text. Both views are exposed so the view holder can fill
 * them in.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import sk.quabevan.photoframe.util.android.TextStyle
import sk.quabevan.photoframe.util.android.textStyle

internal class ExifListItem(ctx: Context) : _LinearLayout(ctx) {
    val caption: TextView
    val text: TextView

    init {
        orientation = LinearLayout.VERTICAL
        // The caption is 14sp, bold and in capitals, and fills the row's width.
        caption = textView {
            textStyle = setOf(TextStyle.Bold)
            textSize = 14f
            setAllCaps(true)
            textColor = 0x64B5F6.opaque
        }.lparams(matchParent, wrapContent)
        // The value text is 18sp, and its 4dp bottom padding puts space between one row and the
        // next caption.
        text = textView {
            textColor = 0xfd.gray.opaque
            textSize = 18f
            bottomPadding = dip(4)
        }.lparams(matchParent, wrapContent)
    }
}
