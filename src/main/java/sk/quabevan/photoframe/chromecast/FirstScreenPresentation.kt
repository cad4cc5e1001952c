/*
 * A cast presentation dialog shown on the remote display. On creation it installs the Anko layout
 * and tells the app-wide chromecast listener, if one is set, that the display is connected.
 */
package sk.quabevan.photoframe.chromecast

import android.content.Context
import android.os.Bundle
import android.view.Display
import com.google.android.gms.cast.CastPresentation
import sk.quabevan.photoframe.App

class FirstScreenPresentation(context: Context, display: Display) :
    CastPresentation(context, display) {
    private val ui = FirstScreenPresentationUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        App.get().chromecastListener?.onChromecastConnected()
    }

    /**
     * ui.image is lateinit and is assigned only inside setContentView in onCreate, so calling this
     * earlier throws UninitializedPropertyAccessException.
     */
    fun getImage() = ui.image
}
