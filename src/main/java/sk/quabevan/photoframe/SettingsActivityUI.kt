/*
 * Builds the settings screen layout: an outer vertical layout holding one full-size inner vertical
 * layout with id 25, which SettingsActivity uses as the container for its preference fragment. The
 * action bar is hidden while the view is created.
 */
package sk.quabevan.photoframe

import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout

class SettingsActivityUI : AnkoComponent<AppCompatActivity> {
    override fun createView(ui: AnkoContext<AppCompatActivity>): LinearLayout {
        ui.owner.supportActionBar!!.hide()

        return with(ui) {
            verticalLayout {
                verticalLayout {
                    id = 25
                }.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent).apply {
                    adjustForOverscan()
                }

            }
        }
    }
}
