package sk.quabevan.photoframe

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import sk.quabevan.aedict.util.KSharedPreferences
import java.text.DateFormat
import java.text.SimpleDateFormat

class Config(context: Context) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    val isClockBattery: Boolean by KSharedPreferences(prefs, default = true)

    private val ampm: Boolean by KSharedPreferences(prefs, default = false)

    var forecastCity: String by KSharedPreferences(prefs, default = "Manchester, UK")

    val clockTimeFormat: DateFormat get() = SimpleDateFormat(if (ampm) "HH:mm" else "hh:mm aa")
    val clockDateFormat: DateFormat
        get() = synchronized(prefs) {
            // Any value other than "Default" (case ignored) is used as a SimpleDateFormat pattern,
            // and an invalid pattern throws IllegalArgumentException.
            prefs.getString("dateFormat", "Default")!!
                .let {
                    when {
                        it.equals("Default", true) -> SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL)
                        else -> SimpleDateFormat(it)
                    }
                }
        }

    /**
     * An unset forecastCity key turns the forecast off here, even though the forecastCity property
     * would return its default city.
     */
    val isClockWeatherForecast: Boolean
        get() = synchronized(prefs) { isClock && prefs.getBoolean("showForecast", false) && !prefs.getString("forecastCity", null).isNullOrBlank() }

    /**
     * Null means the forecast is off. Otherwise this is the stored city with surrounding
     * whitespace trimmed.
     */
    val weatherCity: String?
        get() = synchronized(prefs) { if (!isClockWeatherForecast) null else forecastCity.trim() }
    val weatherCityId: Long?
        get() = synchronized(prefs) { if (!isClockWeatherForecast) null else forecastCityId }
    // "default" units are reported as null
    val weatherUnits: String?
        get() = synchronized(prefs) { prefs.getString("forecastUnits", "metric")!!.let { if (it.equals("default", true)) null else it } }

}
