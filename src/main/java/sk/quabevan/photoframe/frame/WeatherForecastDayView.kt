/*
 * Shows one day's forecast as a vertical column of caption, weather icon and a
 * condition-plus-temperature line; show refills the icon and text on each call, falling back to no
 * icon and "?" when weather data is missing.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.ImageView

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.openweathermap.OpenWeatherMap

class WeatherForecastDayView(ctx: Context, caption: String) : _LinearLayout(ctx) {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the caption is
     * added before the icon and text below.
     */
    init {
        orientation = VERTICAL
        horizontalPadding = dip(4)

        textView {
            textColor = 0xFFCCCCCC.toInt()
            text = caption
        }.lparams(wrapContent, wrapContent) {
            gravity = Gravity.CENTER
        }
    }

    private val icon = imageView {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }.lparams(dip(50), dip(30)) {
        gravity = Gravity.CENTER

    }

    private val text = textView {
        gravity = Gravity.CENTER
        textColor = 0xFFFFFFFF.toInt()
    }.lparams(wrapContent, wrapContent) {
        gravity = Gravity.CENTER
    }

    /**
     * Any setting other than metric or imperial is labelled °K.
     */
    private fun getUnits(): String {
        val units = App.config.weatherUnits

        return when (units) {
            "metric" -> "°C"
            "imperial" -> "°F"
            else -> "°K"
        }
    }

    fun show(dayForecast: OpenWeatherMap.DayForecast2) {
        val weather = dayForecast.weather_2

        if (weather != null) {
            icon.setImageBitmap(BitmapFactory.decodeFile(weather.getIconFile().absolutePath))
            // With main "Rain", max 12 and min 5 under metric this reads "Rain", then "12°C/5°C"
            // on a second line; a null temp throws here.
            text.text = "${weather.main}\n${dayForecast.temp!!.max}${getUnits()}/${dayForecast.temp!!.min}${getUnits()}"
        } else {
            icon.setImageDrawable(null)
            text.text = "?"
        }
    }
}
