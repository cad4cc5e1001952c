/*
 * Builds an overlay panel showing the current time and date, an optional battery icon with charge
 * percentage, and an optional city name with a three-day weather forecast. Both optional parts are
 * chosen from App.config each time the view is attached. On attach it registers a battery
 * broadcast receiver and starts two self-rescheduling runnables on one Handler: one refreshes the
 * clock at each minute boundary, the other starts a background weather fetch. On detach both
 * runnables are removed and the receiver is unregistered, so attach and detach must stay paired.
 */
package sk.quabevan.photoframe.frame

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.AsyncTask
import android.os.BatteryManager
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.openweathermap.OpenWeatherMap
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.isAttachedToWindow2

class ClockView(ctx: Context) : _LinearLayout(ctx) {

    private lateinit var currentTime: TextView
    private lateinit var currentDate: TextView
    /**
     * Non-null only while a receiver is registered; unregisterBatteryReceiver uses this to avoid
     * unregistering twice.
     */
    private var batteryReceiver: BroadcastReceiver? = null
    private lateinit var batteryStatus: ImageView
    private lateinit var batteryChargeLevel: TextView
    private lateinit var batteryChargeLayout: LinearLayout
    private val weatherCity: TextView
    private lateinit var forecast: List<WeatherForecastDayView>
    private val weatherForecast: LinearLayout

    private val timeFormat: DateFormat
    private val dateFormat: DateFormat
    /**
     * The clock runnable and the weather runnable are both posted on this handler, so
     * onDetachedFromWindow can cancel both of them in one place.
     */
    private val handler2 = Handler()

    private val updateDateTime : Runnable
    private val updateWeather : Runnable

    init {
        orientation = LinearLayout.VERTICAL
        padding = dip(8)
        backgroundResource = R.drawable.black_rounded_transparent_bg

        ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            verticalLayout {
                currentTime = textView {
                    textColor = Color.WHITE
                }.lparams() {
                    gravity = Gravity.CENTER
                }
                currentDate = textView {
                    textColor = Color.WHITE
                }.lparams() {
                    gravity = Gravity.CENTER
                }
            }.lparams(matchParent) {
                weight = 1f
            }
            verticalLayout {
                batteryStatus = imageView {
                }.lparams {
                    gravity = Gravity.CENTER
                }
                batteryChargeLevel = textView {
                    text = "50%"
                    textColor = Color.WHITE
                }.lparams {
                    gravity = Gravity.CENTER
                }
            }.lparams {
                gravity = Gravity.CENTER
            }.also { batteryChargeLayout = it }
        }.lparams(matchParent)

        weatherCity = textView {
            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dip(4), 0, 0)
            textColor = Color.WHITE
        }.lparams(matchParent)

        weatherForecast = ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            // Exactly three day views are built, the third with an empty caption; onPostExecute
            // indexes 0..2, so this list and the forecast list must each hold at least three
            // entries.
            forecast = listOf("Today", "Tomorrow", "").map {
                weatherForecastDay(it).lparams()
            }
        }.lparams()

        timeFormat = App.config.clockTimeFormat
        dateFormat = App.config.clockDateFormat
        updateDateTime = object : Runnable {
            override fun run() {
                val now = Date()
                currentTime.text = timeFormat.format(now)
                currentDate.text = dateFormat.format(now)
                // Waits until the next whole minute: at currentTimeMillis % 60000 = 45,000 the
                // delay is 15,000 ms. When the remainder is 0, the delay is a full 60,000 ms.
                val updateAfter = 60_000 - System.currentTimeMillis() % 60000
                handler2.postDelayed(this, updateAfter)
            }
        }
        // A new WeatherUpdater is made on every run, because an AsyncTask instance can be executed
        // only once.
        updateWeather = Runnable {
            WeatherUpdater().execute()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (App.config.isClockBattery) {
            // Removes any receiver left from an earlier attach, so only one receiver is registered
            // at a time.
            unregisterBatteryReceiver()

            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    batteryStatus.setImageResource(intent.getIntExtra(
                            BatteryManager.EXTRA_ICON_SMALL, -1))

                    // Converts the raw level to a percentage with integer division: level 45 on
                    // scale 50 gives 45 * 100 / 50 = 90.
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    batteryChargeLevel.text = "$level%"
                }
            }
            context.registerReceiver(batteryReceiver, filter)
            this.batteryReceiver = batteryReceiver
        } else {
            batteryChargeLayout.visibility = View.GONE
        }

        // Shows the time at once; run() then schedules the next update itself.
        updateDateTime.run()

        if (App.config.isClockWeatherForecast) {
            updateWeather.run()
        } else {
            weatherCity.visibility = View.GONE
            weatherForecast.visibility = View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        // Removing both runnables stops their self-rescheduling. A weather task that is already
        // running is handled by the attachment check in onPostExecute.
        handler2.removeCallbacks(updateDateTime)
        handler2.removeCallbacks(updateWeather)

        unregisterBatteryReceiver()

        super.onDetachedFromWindow()
    }

    private fun unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver)
            batteryReceiver = null
        }
    }

    private inner class WeatherUpdater : AsyncTask<Void, Void, Any?>() {
        /**
         * Returns either a Forecast or the Throwable that was caught, typed as Any?, so
         * onPostExecute can branch on the outcome. The cached forecast is used first, and a
         * download happens only when the cache returns null.
         */
        override fun doInBackground(vararg params: Void?): Any? {
            log.debug("Obtaining weather forecast")
            return try {
                OpenWeatherMap.Forecast.loadFromCache()?.also {
                    log.info("Found cached weather $it")
                } ?: OpenWeatherMap.download()
            } catch (e: Throwable) {
                log.error("Failed to update weather", e)
                e
            }
        }

        override fun onPostExecute(forecast: Any?) {
            // The task can finish after the view has been detached; returning here keeps it from
            // updating views or posting a new update after the callbacks were removed.
            if (!this@ClockView.isAttachedToWindow2) {
                return;
            }

            if (forecast is OpenWeatherMap.Forecast) {
                weatherCity.text = forecast.city!!.toString()
                // One line suffices for the city name; the error branch below allows three lines
                // for the exception name and message.
                weatherCity.lines = 1
                (0..2).forEach { i ->
                    this@ClockView.forecast[i].show(forecast.list!![i])
                }
                // Schedules the next fetch for when this forecast reaches MAX_AGE: a forecast
                // obtained 600,000 ms ago is fetched again MAX_AGE minus 600,000 ms from now.
                val forecastAge = System.currentTimeMillis() - forecast.obtainedAt
                val updateAfter = OpenWeatherMap.MAX_AGE - forecastAge
                log.info("Scheduling next weather update in ${updateAfter / 1000}s")
                handler2.postDelayed(updateWeather, updateAfter)
            } else if (forecast is Throwable) {
                weatherCity.text = "Err ${forecast.javaClass.simpleName} ${forecast.message}"
                weatherCity.lines = 3
                log.info("Failed to obtain newest weather info, trying again in 5 minutes")
                // On failure, retries after 300,000 ms, which is five minutes.
                handler2.postDelayed(updateWeather, 300_000L)
            } else {
                // Reached when the result is neither a Forecast nor a Throwable, for example null
                // when download returns nothing. It shows a short error and retries in five
                // minutes.
                weatherCity.text = "Err"
                weatherCity.lines = 1
                log.error("Failed to obtain newest weather info for unkonwn reason, trying again in 5 minutes")
                handler2.postDelayed(updateWeather, 300_000L)
            }
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(ClockView::class.java)
    }
}
