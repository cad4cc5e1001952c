/*
 * Anko DSL builder that adds an FSBrowserView with theme 0 to the parent.
 */
package sk.quabevan.photoframe.browser

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

fun ViewManager.fsBrowser(): FSBrowserView {
	return ankoView(::FSBrowserView, theme = 0) {}
}
