package sk.quabevan.photoframe

import android.content.Intent
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.quabevan.photoframe.frame.ClockView
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.stream.StreamSource
import standin.openweathermap.OpenWeatherMapStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Texts of every TextView under v, in view-tree order.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The fragment is found under container id 25, the same id the rotation test counts children
     * of.
     */
    private fun settings(): SettingsActivity.SettingsFragment = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        .fragmentManager.findFragmentById(25) as SettingsActivity.SettingsFragment

    @Test
    fun clockFormatsSetOnTheScreenShowInTheSlideshowClockWithTheCitysForecast() {
        val weather = OpenWeatherMapStandIn.start(File(javaClass.getResource("/openweathermap/city.list.json")!!.toURI()).parentFile)
        try {
            val screen = settings()
            (screen.findPreference("ampm") as CheckBoxPreference).isChecked = true
            (screen.findPreference("dateFormat") as EditTextPreference).text = "EEEE d MMMM yyyy"
            (screen.findPreference("showForecast") as CheckBoxPreference).isChecked = true
            App.config.forecastCity = "Manchester, GB"   // as the city picker stores it (OpenWeatherMapTest)
            App.config.forecastCityId = 2643123L

            // A slideshow of the gallery stream alone is enough to put a ClockView on screen.
            val config = SlideshowConfig(StreamSource.SList.of(StreamSource.gallery()), false, true, false)
            val frame = Robolectric.buildActivity(PhotoFrameActivity::class.java, Intent(App.get(), PhotoFrameActivity::class.java).putExtra("config", config)).setup().get()
            val clock = views(frame.window.decorView).filterIsInstance<ClockView>().single()
            // The forecast arrives asynchronously, so the test polls until the city name shows
            // among the clock's texts.
            waitFor { "Manchester, GB".takeIf { it in texts(clock) } }
            // Only the texts after the first three are compared below: the city, then label and
            // weather pairs, where the third day's label is blank.
            val shown = texts(clock)
            // With ampm on, the time shows in 12-hour form such as "07:05 PM".
            assertTrue(shown.toString(), shown.any { Regex("\\d\\d:\\d\\d (AM|PM)").matches(it) })
            assertTrue(shown.toString(), SimpleDateFormat("EEEE d MMMM yyyy").format(Date()) in shown)
            // the stand-in's days, in the default metric units
            assertEquals(listOf("Manchester, GB", "Today", "Rain\n15.0°C/7.5°C", "Tomorrow", "Clouds\n17.0°C/10.0°C", "", "Clear\n20.0°C/11.0°C"), shown.drop(3))
        } finally {
            weather.stop(0)
        }
    }

    @Test
    fun aTurnedScreenShowsTheSettingsOnce() {
        // recreate() replays a configuration change; afterwards container 25 must hold one child,
        // not a second copy of the settings.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().recreate().get()
        assertEquals(1, screen.findViewById<ViewGroup>(25).childCount)
    }

    @Test
    fun aboutShowsTheVersionAndThatNothingIsPurchased() {
        val screen = settings()
        // Clicking the about preference starts an activity, and its intent is used to build
        // AboutActivity.
        screen.onPreferenceTreeClick(screen.preferenceScreen, screen.findPreference("about"))
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(screen.activity).nextStartedActivity).setup().get()
        val shown = texts(about.window.decorView)
        assertTrue(shown.toString(), "PhotoCloud v1.15.2" in shown)
        // The purchase state is shown as three lines in one TextView, all false when nothing is
        // bought.
        assertTrue(shown.toString(), "In-App Purchases API available: false\nUnlocked Nagging Dialog: false\nUnlocked Daydreams: false" in shown)
    }
}
