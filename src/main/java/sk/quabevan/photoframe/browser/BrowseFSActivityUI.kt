/*
 * Builds the layout with Anko: a dark grey outer vertical layout, and inside it an
 * overscan-adjusted layout holding a full-size FSBrowserView, which is kept in browser.
 */
package sk.quabevan.photoframe.browser

import android.app.Activity
import android.view.View
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import sk.quabevan.photoframe.adjustForOverscan

class BrowseFSActivityUI : AnkoComponent<Activity> {
	/**
	 * Set only when createView runs, so reading it earlier throws.
	 */
	lateinit var browser: FSBrowserView

	override fun createView(ui: AnkoContext<Activity>): View {
		return with(ui) {
			verticalLayout {
				backgroundColor = 0xff333333.toInt()
				verticalLayout {
					browser = fsBrowser().lparams(width = matchParent, height = matchParent)
				}.lparams(width = matchParent, height = matchParent) {
					adjustForOverscan()
				}
			}
		}
	}
}
