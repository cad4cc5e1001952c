/*
 * Anko DSL builders that add a ClockView, or a captioned WeatherForecastDayView, to the enclosing
 * view manager and run its init block.
 */
package sk.quabevan.photoframe.frame

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.clock(init: ClockView.() -> Unit = {}): ClockView = ankoView({ ClockView(it) }, 0, init)
inline fun ViewManager.weatherForecastDay(caption: String, init: WeatherForecastDayView.() -> Unit = {}): WeatherForecastDayView = ankoView({ WeatherForecastDayView(it, caption) }, 0, init)
