/*
 * Builds the slideshow switcher from the app config and fills it with two identically set-up Ken
 * Burns views that share one transition generator, whose duration and style depend on the show
 * effect. The extension properties below classify a RectF or Bitmap by comparing width and height.
 */
package sk.quabevan.photoframe.frame

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageSwitcher
import android.widget.ImageView

import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.flaviofaria.kenburnsview.TransitionGenerator

import org.jetbrains.anko._ImageSwitcher
import org.jetbrains.anko.imageSwitcher
import org.jetbrains.anko.matchParent

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.PhotoShowEffect

/**
 * Config values are read once, so later config changes reach only switchers built afterwards;
 * valueOf throws if the stored scale type names no ImageView.ScaleType constant.
 */
fun ViewManager.slideshowImageSwitcher(init: _ImageSwitcher.() -> Unit): ImageSwitcher {
    val scaleType = ImageView.ScaleType.valueOf(App.config.scaleType)
    var delay = App.config.slideshowDelay
    val photoShowEffect = App.config.photoShowEffect

    // Ken Burns transitions take half the slideshow delay, kept between 10 and 25 seconds
    if (photoShowEffect == PhotoShowEffect.KenBurns) delay = (delay / 2).coerceIn(10000L..25000L)
    // Under Ken Burns a 60 s delay becomes 25 s and 12 s becomes 10 s; only Panorama gets its own
    // generator, and every other effect, Static included, uses the random one.
    val transitionGenerator: TransitionGenerator =
        if (photoShowEffect == PhotoShowEffect.Panorama)
            PanoramaTransitionGenerator(
                delay,
                AccelerateDecelerateInterpolator()
            )
        else RandomTransitionGenerator(
            delay,
            AccelerateDecelerateInterpolator()
        )

    return imageSwitcher {
        // A lambda, so both children get the same scale type and the same generator instance.
        val addKenBurnsView = {
            kenBurnsView {
                callSuperImageView = photoShowEffect == PhotoShowEffect.Static
                this.scaleType = scaleType
                this.transitionGenerator = transitionGenerator
            }.lparams(matchParent, matchParent)
        }

        // the switcher alternates between two image views
        addKenBurnsView()
        addKenBurnsView()
        // Runs after both views are added, so anything the caller adds follows them.
        init(this)
    }
}

/**
 * Float division, so a zero height gives infinity, or NaN for an empty rect.
 */
inline val RectF.aspectRatio get() = this.width() / this.height()

inline val RectF.isPortrait get() = this.height() > this.width()

inline val RectF.isLandscape get() = this.width() > this.height()

inline val RectF.isRectangular get() = this.width() == this.height()

inline val Bitmap.isLandscape get() = this.width > this.height

inline val Bitmap.isPortrait get() = this.width < this.height

inline val Bitmap.isRectangular get() = this.width == this.height
