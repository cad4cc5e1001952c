@file:JvmName("FindDLNAServerActivityKt")

package sk.quabevan.photoframe.fsimpl.dlna

import android.view.ViewManager

import org.jetbrains.anko.internals.AnkoInternals

/**
 * Creates a [DLNAServerList] and adds it to this view manager.
 */
internal fun ViewManager.dlnaServerList(): DLNAServerList {
    // Theme 0 leaves the parent context unwrapped. The list is attached before it is returned so
    // the caller can configure it.
    val context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val list = DLNAServerList(context)
    AnkoInternals.addView(this, list)
    return list
}
