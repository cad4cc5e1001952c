/*
 * Each constant sets the ImageSwitcher's in and out animations, all with the given duration, so
 * the next image switch plays that transition.
 */
package sk.quabevan.photoframe.frame

import android.view.animation.AlphaAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageSwitcher
import sk.quabevan.photoframe.util.android.Animations

enum class SlideshowTransitionEffect {
	Crossfade {
		override fun apply(switcher: ImageSwitcher, duration: Long) {
			switcher.inAnimation = AlphaAnimation(0f, 1f).apply {
				this.duration = duration
			}
			switcher.outAnimation = AlphaAnimation(1f, 0f).apply {
				this.duration = duration
			}
		}
	},
	Slide {
		override fun apply(switcher: ImageSwitcher, duration: Long) {
			// Offsets use the switcher's current width in pixels, so the new image enters from the
			// right edge and the old one leaves to the left.
			switcher.inAnimation = TranslateAnimation(switcher.width.toFloat(), 0f, 0f, 0f).apply {
				this.duration = duration
			}
			switcher.outAnimation = TranslateAnimation(0f, -switcher.width.toFloat(), 0f, 0f).apply {
				this.duration = duration
			}
		}
	},
	CardFlip {
		override fun apply(switcher: ImageSwitcher, duration: Long) {
			Animations.cardFlip(switcher, duration)
		}
	},
	Random {
		override fun apply(switcher: ImageSwitcher, duration: Long) {
			// Draws uniformly over all constants, Random included; drawing Random again simply
			// draws once more.
			values()[java.util.Random().nextInt(values().size)].apply(switcher, duration)
		}
	};

	abstract fun apply(switcher: ImageSwitcher, duration: Long)
}
