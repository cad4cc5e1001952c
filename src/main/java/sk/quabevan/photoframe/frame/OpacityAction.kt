/*
 * A day/night scheduler action that fades a view by setting its alpha to one of two fixed
 * opacities.
 */
package sk.quabevan.photoframe.frame

import android.view.View

import org.slf4j.LoggerFactory

class OpacityAction(
        private val component: View,
        private val dayOpacity: Float,
        private val nightOpacity: Float
) : DayNightScheduler.Action {
    override fun onDayNightChange(isNowDay: Boolean) {
        // For example, with dayOpacity 1.0 and nightOpacity 0.3, a switch to night sets alpha to
        // 0.3.
        val opacity = if (isNowDay) dayOpacity else nightOpacity
        log.info("Setting component opacity to "+opacity)
        component.alpha = opacity
    }

    override fun toString(): String {
        return "OpacityAction(dayOpacity=$dayOpacity, nightOpacity=$nightOpacity)"
    }

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(Brightness::class.java)
    }
}
