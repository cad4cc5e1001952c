/*
 * Holds helpers for the legacy View animation API. fadeIn, fadeOut and rotateTo call checkUIThread
 * and clear any running animation before starting their own. expand and collapse rewrite
 * layoutParams.height on every frame and request a layout, so the surrounding views reflow as the
 * view grows or shrinks. cardFlip only installs in and out animations on an ImageSwitcher; they
 * run on the next image switch.
 */
package sk.quabevan.photoframe.util.android

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.Transformation
import android.widget.ImageSwitcher

object Animations {
    fun fadeIn(view: View, duration: Long = 300) {
        checkUIThread()
        view.animation = null
        // Starts from the current alpha when the view is already visible, otherwise from fully
        // transparent.
        val anim = AlphaAnimation(if (view.visibility == View.VISIBLE) view.alpha else 0f, 1f)
        anim.duration = duration
        view.startAnimation(anim)
        view.visibility = View.VISIBLE
    }

    fun fadeOut(view: View, duration: Long = 300): AlphaAnimation? {
        checkUIThread()
        // Returns null and does nothing for a view that is not visible; otherwise it returns the
        // animation it started.
        if (view.visibility != View.VISIBLE) return null
        view.animation = null
        val anim = AlphaAnimation(view.alpha, 0f)
        anim.duration = duration
        anim.setAnimationListener(object : Animation.AnimationListener {
            // Setting GONE only at the end keeps the view visible while it fades.
            override fun onAnimationEnd(animation: Animation) { view.visibility = View.GONE }
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
        view.startAnimation(anim)
        return anim
    }

    fun rotateTo(view: View, degrees: Float, duration: Long = 300) {
        checkUIThread()
        // The rotation is captured as the start point. Example: start 90, degrees 180, factor 0.5
        // gives 135.
        val start = view.rotation
        view.animation = null
        object : Animation() {
            override fun applyTransformation(factor: Float, t: Transformation) {
                view.rotation = start + factor * (degrees - start)
            }
        }.apply {
            setDuration(duration);
            view.startAnimation(this);
        }
    }

    fun expand(v: View, height: Int, duration: Long = 300) {
        // A negative height means measure the natural height at the parent's exact width. This
        // needs the parent to be a View.
        val heightInternal = if (height < 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec((v.parent as View).width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            v.measuredHeight
        } else height
        v.layoutParams.height = 0
        v.visibility = View.VISIBLE
        object : Animation() {
            override fun applyTransformation(factor: Float, t: Transformation) {
                // The last frame writes the caller's height unchanged. Example: WRAP_CONTENT (-2)
                // measuring 200 animates 0 to 200, then ends as -2.
                v.layoutParams.height = if (factor == 1f) height else (heightInternal * factor).toInt()
                v.requestLayout()
            }
            /**
             * Tells the framework that the bounds change on each frame.
             */
            override fun willChangeBounds() = true
        }.apply {
            setDuration(duration)
            v.startAnimation(this)
        }
    }

    fun collapse(v: View, duration: Long = 300): Animation {
        // Uses the last measured height, so the view should already be laid out; the returned
        // animation lets callers attach a listener.
        val heightInternal = v.measuredHeight
        return object : Animation() {
            override fun applyTransformation(factor: Float, t: Transformation) {
                if (factor == 1f) {
                    v.visibility = View.GONE
                } else {
                    // Example: 200 at factor 0.25 gives 200 - 50 = 150.
                    v.layoutParams.height = heightInternal - (heightInternal * factor).toInt()
                    v.requestLayout()
                }
            }
            override fun willChangeBounds() = true
        }.apply {
            setDuration(duration)
            v.startAnimation(this)
        }
    }

    fun cardFlip(switcher: ImageSwitcher, duration: Long = 300) {
        // Scaling X from 1 to -1 around the centre mirrors the view; width and height are read
        // now, so the switcher must already be laid out.
        val flipAnim = ScaleAnimation(1f, -1f, 1f, 1f, (switcher.width / 2).toFloat(), (switcher.height / 2).toFloat()).apply {
            setDuration(duration)
        }
        val flipOut = AnimationSet(false).apply {
            addAnimation(flipAnim)
            addAnimation(AlphaAnimation(1f, 0f).apply {
                // The 1 ms alpha step is timed for half the duration, when the scale passes 0 and
                // the outgoing image is edge-on.
                setDuration(1); startOffset = duration / 2
            })
        }
        switcher.outAnimation = flipOut

        val flipAnimIn = ScaleAnimation(-1f, 1f, 1f, 1f, (switcher.width / 2).toFloat(), (switcher.height / 2).toFloat()).apply {
            setDuration(duration)
        }
        val flipIn = AnimationSet(false).apply {
            addAnimation(flipAnimIn)
            // The incoming image becomes visible at the same halfway point as it unfolds from -1
            // back to 1.
            addAnimation(AlphaAnimation(0f, 1f).apply {
                setDuration(1); startOffset = duration / 2
            })
        }
        switcher.inAnimation = flipIn
    }
}
