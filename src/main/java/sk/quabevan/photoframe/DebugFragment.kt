/*
 * Adds a ViewManager extension that lets Anko DSL blocks embed the view built by DebugUI: it wraps
 * the parent's context, creates the LinearLayout, adds it to the parent and returns it.
 */
package sk.quabevan.photoframe

import android.widget.LinearLayout
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.internals.AnkoInternals

fun ViewManager.debugUI(): LinearLayout {
    val context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = DebugUI().createView(AnkoContext.create(context, false))
    AnkoInternals.addView(this, view)
    return view
}
