package sk.quabevan.photoframe.openweathermap

import com.gitlab.mvysny.owmcityfinder.client.OkHttp
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject
import sk.quabevan.photoframe.App

/**
 * The weather forecast of the city picked in the settings, from OpenWeatherMap's web API.
 */
object OpenWeatherMap {
    /**
     * How long a downloaded forecast stays valid, in milliseconds.
     */
    const val MAX_AGE = 60 * 60 * 1000L
    /**
     * The app's OpenWeatherMap API key; the service refuses requests without a valid one.
     */
    private const val APPID = ""
    private const val API = "https://api.openweathermap.org/data/2.5"
    private val gson = Gson()

    private fun get(url: String): ResponseBody {
        val response = OkHttp.client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("${response.code()} ${response.message()}: ${url.substringBefore('?')}")
        }
        return response.body()!!
    }

    private fun String.encode() = URLEncoder.encode(this, "UTF-8")

    /**
     * Downloads the daily forecast of the configured city in the configured units, with the icons of its days,
     * and caches it. Blocks.
     */
    fun download(): Forecast {
        val city = App.config.weatherCityId?.let { "id=$it" } ?: "q=${App.config.weatherCity!!.encode()}"
        val units = App.config.weatherUnits?.let { "&units=$it" } ?: ""
        val forecast = get("$API/forecast/daily?$city$units&appid=$APPID").use { gson.fromJson(it.string(), Forecast::class.java) }
        forecast.list!!.mapNotNull { it.weather_2 }.filter { !it.getIconFile().exists() }.forEach { weather ->
            get("https://openweathermap.org/img/wn/${weather.icon}@2x.png").use { weather.getIconFile().writeBytes(it.bytes()) }
        }
        Forecast.cache.writeText(gson.toJson(forecast))
        return forecast
    }

    /**
     * The cities whose name starts with [name] ("London", or "London,GB" for the country too).
     */
    fun findCities(name: String): List<City> {
        val list = get("$API/find?q=${name.encode()}&type=like&appid=$APPID").use { JSONObject(it.string()) }.getJSONArray("list")
        return (0 until list.length()).map { list.getJSONObject(it) }
            .map { City(it.getLong("id"), it.getString("name"), it.getJSONObject("sys").optString("country")) }
    }

    class City(val id: Long = 0, val name: String = "", val country: String = "") {
        override fun toString() = if (country.isEmpty()) name else "$name, $country"
    }

    class Forecast(val city: City? = null, val list: List<DayForecast2>? = null, val obtainedAt: Long = System.currentTimeMillis()) {
        companion object {
            internal val cache get() = File(App.get().tmpWeather, "forecast.json")

            /**
             * The cached forecast, or null when there is none or it is older than [MAX_AGE].
             */
            fun loadFromCache(): Forecast? = cache.takeIf { it.exists() }?.let { gson.fromJson(it.readText(), Forecast::class.java) }
                ?.takeIf { System.currentTimeMillis() - it.obtainedAt < MAX_AGE }

            fun evictCache() {
                cache.delete()
            }
        }
    }

    class DayForecast2(val temp: Temp? = null, val weather: List<Weather>? = null) {
        val weather_2: Weather? get() = weather?.firstOrNull()
    }

    class Temp(val min: Double = 0.0, val max: Double = 0.0)

    class Weather(val main: String = "", val icon: String = "") {
        /**
         * The icon, which [download] fetched into the weather folder.
         */
        fun getIconFile() = File(App.get().tmpWeather, "$icon.png")
    }
}
