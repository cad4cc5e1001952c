/*
 * Anko-style builder that creates a SambaBrowserView with the parent's context, adds it to the
 * parent, and returns it.
 */
@file:JvmName("AddSambaShareActivityKt")

package sk.quabevan.photoframe.fsimpl.samba

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

fun ViewManager.sambaBrowser(): SambaBrowserView {
    val view = SambaBrowserView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    AnkoInternals.addView(this, view)
    return view
}
