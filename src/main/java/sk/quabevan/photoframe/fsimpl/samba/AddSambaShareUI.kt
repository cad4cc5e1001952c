/*
 * Builds the Anko layout for the screen that adds a Samba share. The top is a coloured header
 * holding a title, a server/share text field and a connect button. Below it sit a note on protocol
 * support, a "Discovered Samba Servers" row with a refresh button, a divider, and a
 * SambaBrowserView that fills the rest. The views that callers need are stored in lateinit fields
 * while createView runs, so createView must run before any of them is read.
 */
package sk.quabevan.photoframe.fsimpl.samba

import android.app.Activity
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.gray
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.stream.materialDivider
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.hint
import sk.quabevan.photoframe.util.android.imageButton2

class AddSambaShareUI : AnkoComponent<Activity> {
    /**
     * These are set only inside createView, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var streamName: TextView
    lateinit var serverName: EditText
    lateinit var connect: ImageView
    lateinit var sambaBrowser: SambaBrowserView
    lateinit var refreshServerList: ImageView

    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        verticalLayout {
            verticalLayout {
                // The colour is written as an ARGB Long literal because 0xFF0D47A1 is larger than
                // Int.MAX_VALUE, and toInt() keeps the same 32 bits with full alpha.
                backgroundColor = 0xFF0D47A1.toInt()

                streamName = textView {
                    setPadding(dip(16), dip(16), dip(16), 0)
                    // A gray level of 255 is white, and opaque sets the alpha byte to 0xFF, so the
                    // title is solid white on the header.
                    textColor = 255.gray.opaque
                    textSize = 22f
                    text = "Add Windows (Samba) Share"
                    singleLine = true
                }.lparams(width = matchParent, height = wrapContent)

                // Theme 0 means the factory's view gets no extra theme wrapper.
                ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                    serverName = editText {
                        hint = "servername/share"
                        // Level 238 gives a light gray field against the dark header.
                        backgroundColor = 238.gray.opaque
                        gravity = Gravity.CENTER_VERTICAL
                        singleLine = true
                        setPadding(dip(8), 0, dip(8), 0)
                    }.lparams(width = matchParent, height = dip(40), weight = 1f) {
                        margin = dip(16)
                    }

                    connect = imageButton2(R.drawable.ic_arrow_forward_white_24dp) {
                        hint("Connects to given server")
                    }.lparams(width = dip(64), height = dip(48)) {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }.lparams(width = matchParent, height = wrapContent)

            }.lparams(width = matchParent, height = wrapContent)

            textView("Support for very old Samba Servers (SMB version 1 and 2), " +
                    "doesn't work with Windows 10 or new Samba protocols. " +
                    "If this connector fails to connect, please use the other Samba connector (the new one).") {

            }.lparams(width = matchParent, height = wrapContent)

            ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                setPadding(dip(8), 0, dip(8), 0)
                textView {
                    text = "Discovered Samba Servers:"
                    textSize = 20f
                    // Level 0 is black, so this label stays readable on the default light
                    // background.
                    textColor = 0.gray.opaque
                    gravity = Gravity.CENTER_VERTICAL
                }.lparams(width = matchParent, height = matchParent, weight = 1f)

                refreshServerList = imageButton2(R.drawable.ic_autorenew_black_24dp) {
                    hint("Auto-detects near Samba servers")
                }.lparams(width = dip(48), height = dip(48)) {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }.lparams(width = matchParent, height = wrapContent)

            materialDivider()
            // As the last child with matchParent height, the browser takes all the vertical space
            // left below the divider.
            sambaBrowser = sambaBrowser().lparams(width = matchParent, height = matchParent)
        }
    }
}
