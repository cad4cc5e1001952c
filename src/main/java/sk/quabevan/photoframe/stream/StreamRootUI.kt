/*
 * Builds one horizontal row for a stream root path, with a delete image button on the left and a
 * single-line black label filling the rest of the width. Both views are exposed through lateinit
 * fields that are assigned only inside createView, so callers must run createView before reading
 * deleteRootPath or rootPath.
 */
package sk.quabevan.photoframe.stream

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.hint
import sk.quabevan.photoframe.util.android.imageButton2

class StreamRootUI : AnkoComponent<Context> {
    override fun createView(ui: AnkoContext<Context>): _LinearLayout = with(ui) {
        ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            // Left padding is zero because the delete button carries its own 8dp padding on every
            // side.
            setPadding(0, dip(8), dip(16), dip(8))

            deleteRootPath = imageButton2(R.drawable.ic_delete_blue_24dp) {
                setPadding(dip(8), dip(8), dip(8), dip(8))
                hint("Remove This Root Path")
            }.lparams(width = dip(52), height = dip(48)) {
            }

            // Width matchParent with weight 1 gives the label all the horizontal space left after
            // the fixed 52dp button.
            rootPath = textView {
                gravity = Gravity.CENTER_VERTICAL
                singleLine = true
                textSize = 16f
                textColor = Color.BLACK
            }.lparams(width = matchParent, height = matchParent, weight = 1f)
        }
    }

    lateinit var deleteRootPath: ImageView
    lateinit var rootPath: TextView
}
