/*
 * Builder for a SquareFrameLayout: it creates the view with the parent's context (wrapped with
 * theme if one is given), runs init on it, then adds it to the parent and returns it.
 */
package sk.quabevan.photoframe.util.android

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.squareFrameLayout(theme: Int = 0, init: SquareFrameLayout.() -> Unit): SquareFrameLayout {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
    val view = SquareFrameLayout(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
