/*
 * Switches the registered actions between a day state and a night state on the main thread,
 * following a time-of-day range. start requires at least one action and runs the first pass. Each
 * pass cancels anything pending, tells every action whether the current time is inside the range,
 * and posts itself again for the next boundary. fromConfig builds the scheduler from the app
 * config with a Brightness action, an opacity action or both. close cancels the pending pass.
 */
package sk.quabevan.photoframe.frame

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window

import java.io.Closeable

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.Duration
import sk.quabevan.photoframe.util.LocalTime
import sk.quabevan.photoframe.util.days

/**
 * Both ends of day count as daytime, so the range never wraps past midnight.
 */
class DayNightScheduler(private val day: ClosedRange<LocalTime>) : Closeable {
    val actions = mutableListOf<Action>()
    private val handler = Handler(Looper.getMainLooper())

    interface Action {
        fun onDayNightChange(isNowDay: Boolean)
    }

    fun start() {
        if (actions.isEmpty()) {
            throw IllegalStateException("No actions scheduled")
        }
        scheduleNextBrightnessSwitch()
    }

    private fun scheduleNextBrightnessSwitch() {
        // Clears any earlier queued pass so that only one stays pending, even if start is called
        // again.
        handler.removeCallbacksAndMessages(null)
        val now = LocalTime.now()
        val isNowDay = now in day
        notifyActions(now in day)
        // Because endInclusive is still day, night begins one second later. With 06:00..22:00 at
        // 22:00:00, the next switch is 22:00:01.
        val nextTime = if (isNowDay) day.endInclusive.nextSecond else day.start
        var delay = nextTime - now
        // A boundary earlier today means tomorrow. At 23:00 with start 06:00, the delay is -17h,
        // which becomes 7h.
        if (delay < Duration.ZERO) delay += 1.days
        if (delay < Duration.ZERO) delay += 1.days
        log.info("Day range: $day; scheduling brightness switch in $delay (at $nextTime)")
        handler.postDelayed({ scheduleNextBrightnessSwitch() }, delay.millis)
    }

    private fun notifyActions(isDay: Boolean) {
        actions.forEach { it.onDayNightChange(isDay) }
    }

    override fun close() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private val log = LoggerFactory.getLogger(DayNightScheduler::class.java)

        fun fromConfig(window: Window, imageView: View): DayNightScheduler? {
            val config = App.getConfig()
            if (!config.isControlScreenBrightness && !config.isDimImage) {
                log.info("Both isControlScreenBrightness and isDimImage are false, not controlling screen brightness nor dimming")
                return null
            }
            val begin = LocalTime.parseOrNull(config.startOfDay) ?: LocalTime(6, 0, 0)
            val end = LocalTime.parseOrNull(config.endOfDay) ?: LocalTime(22, 0, 0)
            // Reversed settings are swapped into an ascending range, so 22:00 and 06:00 give a day
            // of 06:00..22:00.
            val scheduler = DayNightScheduler(if (begin < end) begin..end else end..begin)
            if (config.isControlScreenBrightness) {
                // Percent settings become fractions, so 80 becomes 0.8.
                scheduler.actions.add(Brightness(window, config.dayBrightness / 100f, config.nightBrightness / 100f))
            }
            if (config.isDimImage) {
                // Dimming is turned into the opacity left over, so dimming of 30 gives opacity
                // 0.7.
                scheduler.actions.add(OpacityAction(imageView, (100 - config.dayDimming) / 100f, (100 - config.nightDimming) / 100f))
            }
            return scheduler
        }
    }

    override fun toString(): String {
        return "DayNightScheduler(day=$day, actions=$actions)"
    }
}
