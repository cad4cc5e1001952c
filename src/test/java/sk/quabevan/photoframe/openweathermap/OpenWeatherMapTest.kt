package sk.quabevan.photoframe.openweathermap

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.quabevan.photoframe.App
import standin.openweathermap.OpenWeatherMapStandIn
import sk.quabevan.photoframe.waitFor

/** Through the OpenWeatherMap stand-in, serving src/test/resources/openweathermap. */
@RunWith(RobolectricTestRunner::class)
class OpenWeatherMapTest {
    private val data = File(javaClass.getResource("/openweathermap/city.list.json")!!.toURI()).parentFile
    private lateinit var service: HttpsServer
    // started in the sandbox, as in a run: both ends then use the sandbox's TLS provider
    @Before fun startService() { service = OpenWeatherMapStandIn.start(data) }
    @After fun stopService() = service.stop(0)

    @Test
    fun pickedCityIsStoredInConfig() {
        val activity = Robolectric.buildActivity(CityPickerActivity::class.java).setup().get()
        // The search field, its button and the result list share one LinearLayout, at children 0,
        // 1 and 2.
        val layout = activity.findViewById<EditText>(android.R.id.edit).apply { setText("manch") }.parent as LinearLayout
        (layout.getChildAt(1) as Button).performClick()
        val list = layout.getChildAt(2) as ListView
        // The search finishes asynchronously, so the test waits until the adapter has results.
        waitFor { list.adapter.count.takeIf { it > 0 } }
        assertEquals(listOf("Manchester, GB", "Manchester, US"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })

        // Position 1 picks the second entry, the US city, whose id is then checked.
        list.performItemClick(null, 1, 1)
        assertEquals("Manchester, US", App.config.forecastCity)
        assertEquals(5089178L, App.config.forecastCityId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsTheForecastAndCachesItForMaxAge() {
        App.config.forecastCity = "Manchester, GB"
        App.config.forecastCityId = 2643123L
        // commit writes the preference synchronously before the download reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putBoolean("showForecast", true).commit()

        val forecast = OpenWeatherMap.download()
        assertEquals("Manchester, GB", forecast.city.toString())
        // the stand-in's Kelvin in the default units, metric
        assertEquals(listOf("Rain 15.0/7.5", "Clouds 17.0/10.0", "Clear 20.0/11.0"), forecast.list!!.map { "${it.weather_2!!.main} ${it.temp!!.max}/${it.temp!!.min}" })
        assertArrayEquals(File(data, "img/wn/10d@2x.png").readBytes(), forecast.list!![0].weather_2!!.getIconFile().readBytes())

        assertEquals(forecast.obtainedAt, OpenWeatherMap.Forecast.loadFromCache()!!.obtainedAt)
        assertEquals("Clouds", OpenWeatherMap.Forecast.loadFromCache()!!.list!![1].weather_2!!.main)
        val cache = File(App.get().tmpWeather, "forecast.json")
        // Backdates obtainedAt by MAX_AGE + 1 ms, one millisecond past the limit, so loadFromCache
        // must return null.
        cache.writeText(JSONObject(cache.readText()).put("obtainedAt", System.currentTimeMillis() - OpenWeatherMap.MAX_AGE - 1).toString())
        assertNull(OpenWeatherMap.Forecast.loadFromCache())

        // without the city's id, by its name
        App.config.forecastCityId = null
        // With no id, the download looks the city up by its stored name and must reach the same
        // city.
        assertEquals("Manchester, GB", OpenWeatherMap.download().city.toString())
        OpenWeatherMap.Forecast.evictCache()
        assertNull(OpenWeatherMap.Forecast.loadFromCache())
    }
}
