/*
 * Builds the DLNA server discovery screen with Anko. The screen is a vertical stack: a title row
 * with the DLNA icon and caption, a grey status line, a divider, and a server list. The list view
 * is kept in dlnaServerList, so other code can reach it once createView has run.
 */
package sk.quabevan.photoframe.fsimpl.dlna

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.stream.materialDivider
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY

internal class FindDLNAServerUI : AnkoComponent<Activity> {
    /**
     * Assigned only inside createView; reading it before createView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dlnaServerList : DLNAServerList

    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        verticalLayout {
            // title row: DLNA icon followed by the caption
            ankoView(HORIZONTAL_LAYOUT_FACTORY, theme = 0) {
                padding = dip(8)
                // The icon is fixed at 64x64 dp with a 16 dp right margin, which separates it from
                // the caption.
                imageView {
                    imageResource = R.drawable.dlna
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }.layoutParams = LinearLayout.LayoutParams(dip(64), dip(64)).apply {
                    setMargins(0, 0, dip(16), 0)
                }
                // The caption takes the rest of the row's width, and its vertical centre gravity
                // lines it up with the taller icon.
                textView {
                    text = "DLNA/UPNP"
                    textSize = 20f
                    textColor = Color.BLACK
                }.layoutParams = LinearLayout.LayoutParams(matchParent, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }.layoutParams = LinearLayout.LayoutParams(matchParent, LinearLayout.LayoutParams.WRAP_CONTENT)


            textView("Discovering DLNA servers") {
                textSize = 20f
                textColor = 0.gray.opaque
            }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                margin = dip(4)
            }

            materialDivider()

            // Its match-parent height in the vertical layout lets the list fill the space left
            // below the header rows, divider included.
            dlnaServerList = dlnaServerList().apply {
                layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
            }

        }
    }
}
