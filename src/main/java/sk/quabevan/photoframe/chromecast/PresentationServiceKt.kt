/*
 * Extension that lets an Anko component build its view for a dialog and install it as the dialog's
 * content. FirstScreenPresentation uses it in onCreate.
 */
@file:JvmName("PresentationServiceKt")

package sk.quabevan.photoframe.chromecast

import android.app.Dialog
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContextImpl

fun <T : Dialog> AnkoComponent<in T>.setContentView(dialog: T) {
    val context = dialog.context
    // The dialog itself receives the built view, so AnkoContextImpl is created with false and does
    // not set the content on its own.
    dialog.setContentView(
        createView(
            AnkoContextImpl(
                context,
                dialog,
                false
            )
        )
    )
}
