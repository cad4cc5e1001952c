/*
 * Sets the window's screen brightness to a day value or a night value each time the day/night
 * scheduler reports a change. The layout attributes are read, changed and assigned back, because
 * assigning window.attributes is what makes the window apply the new brightness.
 */
package sk.quabevan.photoframe.frame

import android.view.Window
import org.slf4j.LoggerFactory

class Brightness(
        private val window: Window,
        private val dayBrightness: Float,
        private val nightBrightness: Float)
    : DayNightScheduler.Action {

    private var screenBrightness: Float
        get() = window.getAttributes().screenBrightness
        set(value) {val p = window.attributes
            p.screenBrightness = value
            window.attributes = p
        }

    override fun onDayNightChange(isNowDay: Boolean) {
        val b = if (isNowDay) dayBrightness else nightBrightness
        log.info("Setting window brightness to $b")
        screenBrightness = b
    }

    override fun toString(): String {
        return "Brightness(dayBrightness=$dayBrightness, nightBrightness=$nightBrightness)"
    }

    companion object {
        private val log = LoggerFactory.getLogger(Brightness::class.java)
    }
}
