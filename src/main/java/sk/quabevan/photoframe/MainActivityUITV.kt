/*
 * Builds the TV main screen: a fixed-width colored column of three command buttons beside a
 * fixed-width column holding the debug UI and the stream list. The buttons act on app state
 * directly: playing loads the saved stream list and launches the slideshow, adding delegates to
 * the stream list, and the last opens settings. The list's own add entry is hidden, so the side
 * button is the only way to add streams.
 */
package sk.quabevan.photoframe

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.stream.StreamListView
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.stream.streamListView
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.activity
import sk.quabevan.photoframe.util.android.borderlessButton

/**
 * Creates these views:
 *
 * <pre>
 * LinearLayout horizontal
 *  - LinearLayout vertical
 *    - spacer
 *    - Button Play All Streams
 *    - Button Add New Stream
 *    - Button Settings
 *  - LinearLayout vertical
 *    - debug UI
 *    - StreamListView (stream list)
 * </pre>
 */
class MainActivityUITV : MainActivityUI {

    /**
     * Set only inside createView; reading it earlier throws.
     */
    override lateinit var streamListView: StreamListView

    /**
     * Always null: this layout never creates a browser pane.
     */
    override val browserPlaceholder: CardView?
        get() = null

    override fun createView(ui: AnkoContext<AppCompatActivity>): _LinearLayout {
        // Throws if the activity has no support action bar; hiding it gives the layout the full
        // screen height.
        ui.owner.supportActionBar!!.hide()
        return ui.ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            backgroundColor = 153.gray.opaque

            verticalLayout {
                backgroundColor = 0x0396A6.opaque
                // Empty 100dp spacer that pushes the buttons down from the top edge.
                view().lparams(wrapContent, dip(100))
                button {
                    textColor = 238.gray.opaque
                    borderlessButton()
                    horizontalPadding = dip(60)
                    setOnClickListener {
                        // Streams are reloaded on every click, so ones added since the screen was
                        // built are included.
                        val streams = StreamSource.SList.load(ui.ctx)
                        if (streams.isEmpty())
                            // Nothing is launched when no stream is saved.
                            ui.toast("Please add streams, by touching the bottommost white/blue + button")
                        else PhotoFrameActivity.launch(ui.owner.activity, SlideshowConfig(streams, true, true, false))
                    }
                    text = "Play All Streams"

                }.lparams(wrapContent, wrapContent)
                button {
                    textColor = 238.gray.opaque
                    borderlessButton()
                    horizontalPadding = dip(60)
                    setOnClickListener {
                        // streamListView is assigned further down in this same createView, before
                        // any click can arrive.
                        streamListView.addNewStream()
                    }
                    text = "Add New Stream"

                }.lparams(wrapContent, wrapContent)
                button {
                    textColor = 238.gray.opaque
                    borderlessButton()
                    horizontalPadding = dip(60)
                    setOnClickListener {
                        SettingsActivity.launch(activity)
                    }
                    text = "Settings"

                }.lparams(wrapContent, wrapContent)
            }.lparams(dip(320), matchParent)

            verticalLayout {
                debugUI().lparams(matchParent, wrapContent)

                streamListView = streamListView {
                    isAddNewStreamVisible = false
                }.lparams(matchParent, matchParent) {
                    adjustForOverscan()
                }
            }.lparams(dip(480), matchParent)
        }
    }
}
