/*
 * Builds the OwnCloud/NextCloud form with Anko. A blue header holds the title and a row with the
 * URL field and a forward-arrow button, and below it sit the user name and password fields. The
 * four lateinit properties are assigned while createView runs, so callers may read them only after
 * createView has run; reading one earlier throws UninitializedPropertyAccessException.
 */
package sk.quabevan.photoframe.fsimpl.owncloud

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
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
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.hint
import sk.quabevan.photoframe.util.android.imageButton2

/**
 * The form of [AddOwncloudActivity]: the server URL with the connect button, then the user name
 * and password. Views are assigned only inside createView.
 */
class AddOwncloudUI : AnkoComponent<Activity> {
    lateinit var url: EditText
    lateinit var connect: ImageView
    lateinit var username: EditText
    lateinit var password: EditText

    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        verticalLayout {
            verticalLayout {
                // The literal is a Long with a full alpha byte, and toInt keeps its low 32 bits as
                // an ARGB colour.
                backgroundColor = 0xFF0D47A1.toInt()

                textView {
                    setPadding(dip(16), dip(16), dip(16), 0)
                    // gray sets equal red, green and blue levels, and opaque adds full alpha, so
                    // 255 gives white text on the blue header.
                    textColor = 255.gray.opaque
                    textSize = 22f
                    text = "Add OwnCloud/NextCloud Server"
                    singleLine = true
                }.lparams(width = matchParent, height = wrapContent)

                // A horizontal layout puts the URL field and the connect button side by side.
                ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                    url = editText {
                        hint = "https://server/owncloud"
                        backgroundColor = 238.gray.opaque
                        gravity = Gravity.CENTER_VERTICAL
                        singleLine = true
                        // The URI variation asks for a keyboard suited to typing addresses.
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                        setPadding(dip(8), 0, dip(8), 0)
                    }.lparams(width = matchParent, height = dip(40), weight = 1f) {
                        margin = dip(16)
                    }

                    connect = imageButton2(R.drawable.ic_arrow_forward_white_24dp) {
                        // The hint describes the button's action.
                        hint("Connects to given server")
                    }.lparams(width = dip(64), height = dip(48)) {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }.lparams(width = matchParent, height = wrapContent)
            }.lparams(width = matchParent, height = wrapContent)

            username = editText {
                hint = "User name (empty for a public server)"
                singleLine = true
            }.lparams(width = matchParent, height = wrapContent) {
                margin = dip(16)
            }

            password = editText {
                hint = "Password"
                singleLine = true
                // The password variation hides the typed characters.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }.lparams(width = matchParent, height = wrapContent) {
                margin = dip(16)
            }
        }
    }
}
