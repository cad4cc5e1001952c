/*
 * Anko DSL builder that adds a FileListRecycler to the parent, using the given theme, and runs
 * init on it.
 */
package sk.quabevan.photoframe.browser

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.fileListRecycler(theme: Int = 0, init: FileListRecycler.() -> Unit): FileListRecycler {
	return ankoView(::FileListRecycler, theme) { init() }
}
