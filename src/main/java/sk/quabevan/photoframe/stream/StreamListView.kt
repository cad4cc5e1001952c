package sk.quabevan.photoframe.stream

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

/**
 * Anko DSL builder that adds a StreamListView to this parent, then applies init to it.
 */
fun ViewManager.streamListView(init: StreamListView.() -> Unit = {}): StreamListView =
        ankoView(::StreamListView, 0, init)
