/*
 * Builds the phone and tablet main screen as a horizontal row whose stream-list column fills the
 * width, plus an initially invisible card pane beside it when the display is wide enough.
 * createView must run before streamListView is read, and it decides once, from the display width
 * at that moment, whether browserPlaceholder exists.
 */
package sk.quabevan.photoframe

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.cardview.v7.cardView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.photoframe.stream.StreamListView
import sk.quabevan.photoframe.stream.streamListView
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY

/**
 * Creates these views:
 *
 * <pre>
 * LinearLayout horizontal
 *  - LinearLayout vertical
 *    - debug UI
 *    - StreamListView (stream list)
 *  - CardView browser placeholder (only on large screens)
 * </pre>
 */
class MainActivityUIPhoneTablet : MainActivityUI {
    override lateinit var streamListView: StreamListView
    /**
     * Stays null on narrow screens, so callers must handle the absent pane.
     */
    override var browserPlaceholder: CardView? = null

    override fun createView(ui: AnkoContext<AppCompatActivity>): _LinearLayout {
        val metrics = ui.ctx.resources.displayMetrics
        // Compares raw pixels against a converted threshold; at density 2 the display needs a
        // width of at least 1440 px.
        val isLargeScreen = metrics.widthPixels >=
                ui.dip(720)
        return ui.ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            backgroundColor = 153.gray.opaque

            verticalLayout {
                debugUI().lparams(matchParent, wrapContent)

                streamListView = streamListView().lparams(matchParent, matchParent)
            }.lparams(0, matchParent,
                    // the stream list gets a larger share on screens of at least 1024dp
                    if (metrics.widthPixels >= dip(1024)) 2f else 1f)

            if (isLargeScreen) {
                browserPlaceholder = cardView {
                    // INVISIBLE, unlike GONE, keeps its weighted share reserved, so the list does
                    // not resize when the card is shown; between 720dp and 1024dp the two columns
                    // split half and half.
                    visibility = View.INVISIBLE
                    cardElevation = dip(4).toFloat()
                    radius = dip(4).toFloat()
                }.lparams(0, matchParent, 1f) {
                    margin = dip(8)
                }
            }
        }
    }
}
