package sk.quabevan.photoframe.stream

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent

/**
 * Adds a 1dp-high full-width line with 8dp margins on every side.
 */
fun ViewManager.materialDivider(): View = ankoView(::View, 0) {
    layoutParams = ViewGroup.MarginLayoutParams(matchParent, context.dip(1)).apply {
        margin = context.dip(8)
    }
    // black with 0x1f alpha
    backgroundColor = 0x1f000000
}
