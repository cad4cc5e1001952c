/*
 * Defines the presentation's layout: a full-size vertical layout with the configured slideshow
 * background, holding one image view that fills it. FIT_CENTER scales each picture to fit while
 * keeping its aspect ratio. image is assigned inside createView, so it exists only after that has
 * run.
 */
package sk.quabevan.photoframe.chromecast

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import sk.quabevan.photoframe.App

class FirstScreenPresentationUI : AnkoComponent<Dialog> {
    lateinit var image: ImageView

    override fun createView(ui: AnkoContext<Dialog>): View {
        return ui.run {
            verticalLayout {
                App.getConfig().applySlideshowBackground(this)
                image = imageView {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }.lparams(matchParent, matchParent)
            }
        }
    }
}
