/*
 * Builds Ken Burns transitions that pan a viewport-shaped crop from one edge of the image to the
 * opposite edge. When the drawable's aspect ratio is below the viewport's, the pan runs top to
 * bottom; otherwise it runs left to right. Every transition uses the configured duration and
 * interpolator.
 */
package sk.quabevan.photoframe.frame

import android.graphics.RectF
import android.view.animation.Interpolator

import com.flaviofaria.kenburnsview.Transition
import com.flaviofaria.kenburnsview.TransitionGenerator

class PanoramaTransitionGenerator(
    val transitionDuration: Long,
    val transitionInterpolator: Interpolator
) : TransitionGenerator {

    override fun generateNextTransition(drawableBounds: RectF, viewport: RectF): Transition {

        if (drawableBounds.aspectRatio < viewport.aspectRatio) {
            // Scales the viewport's height-to-width ratio to the drawable width. For example, a
            // 1080x1920 viewport on a drawable 1000 wide gives 1920/1080*1000 ≈ 1778, so the crops
            // span 0..1778 and (height-1778)..height, both at full width.
            val cropHeight = viewport.height() / viewport.width() * drawableBounds.width()
            val top = RectF(drawableBounds)
            top.top = 0f
            top.bottom = cropHeight

            val bottom = RectF(drawableBounds)
            bottom.top = drawableBounds.height() - cropHeight
            bottom.bottom = drawableBounds.height()
            return Transition(top, bottom, transitionDuration, transitionInterpolator)
        } else {
            // This is the mirror case: the crop keeps the full drawable height and matches the
            // viewport's width-to-height ratio.
            val cropWidth = viewport.width() / viewport.height() * drawableBounds.height()
            val left = RectF(drawableBounds)
            left.left = 0f
            left.right = cropWidth

            val right = RectF(drawableBounds)
            right.left = drawableBounds.width() - cropWidth
            right.right = drawableBounds.width()
            return Transition(left, right, transitionDuration, transitionInterpolator)
        }
    }

}
