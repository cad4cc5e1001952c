package sk.quabevan.photoframe

import android.widget.LinearLayout
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Builds DebugUI, adds it to this parent and returns it for use inside Anko DSL blocks.
 */
fun ViewManager.debugUI(): LinearLayout {
    val context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    // The cast requires DebugUI's root view to be an _LinearLayout.
    val view = DebugUI().createView(AnkoContext.create(context, false)) as _LinearLayout
    AnkoInternals.addView(this, view)
    return view
}
