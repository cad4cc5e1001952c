/*
 * Exercises SharedPreferences property delegates through a Settings class that declares each
 * setting with prefs.default, prefs.key(...).default or prefs.kotlin. The test reads the defaults,
 * writes new values, and then reads them back through a second Settings on the same preferences.
 * Nullable properties read null until they are written, and null again once null is assigned.
 * Enums, Int, String, BooleanArray and MD5 values all make the round trip.
 */
package sk.quabevan.aedict.util

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KSharedPreferencesTest {
    enum class Sort { Name, Date }

    class Settings(prefs: SharedPreferences) {
        var slideshowDelay: Long by prefs.default(3000L)
        /**
         * key() fixes the stored key name, so the value can also be read with a plain
         * getBoolean("showClock") further down.
         */
        var isClock: Boolean by prefs.key("showClock").default(true)
        var sort: Sort by prefs.default(Sort.Name)
        /**
         * prefs.kotlin has no default, so a key that was never written reads as null.
         */
        var lastSort: Sort? by prefs.kotlin
        var cityId: Int? by prefs.kotlin
        var city: String? by prefs.kotlin
        var days: BooleanArray? by prefs.kotlin
        var checksum: MD5? by prefs.kotlin
    }

    @Test
    fun delegatesReadTheDefaultsThenWhatWasWritten() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val settings = Settings(prefs)
        assertEquals(3000L, settings.slideshowDelay)
        assertEquals(true, settings.isClock)
        assertEquals(Sort.Name, settings.sort)
        assertNull(settings.cityId)
        assertNull(settings.checksum)

        settings.slideshowDelay = 10000L
        settings.isClock = false
        settings.sort = Sort.Date
        settings.lastSort = Sort.Name
        settings.cityId = 3067696
        settings.city = "Praha"
        settings.days = booleanArrayOf(false, true, false, false)
        settings.checksum = "photo".toByteArray().md5
        // A fresh Settings proves the values live in the preferences rather than in the delegate
        // objects of the first instance.
        val read = Settings(prefs)
        assertEquals(10000L, read.slideshowDelay)
        assertEquals(false, read.isClock)
        // The delegate stores a plain boolean under the explicit key, readable without any
        // delegate.
        assertEquals(false, prefs.getBoolean("showClock", true))
        assertEquals(Sort.Date, read.sort)
        assertEquals(Sort.Name, read.lastSort)
        assertEquals(3067696, read.cityId)
        assertEquals("Praha", read.city)
        assertArrayEquals(booleanArrayOf(false, true, false, false), read.days)
        assertEquals("photo".toByteArray().md5, read.checksum)

        // Assigning null clears the stored value, so a new Settings reads null rather than the
        // last value written.
        read.city = null
        read.lastSort = null
        assertNull(Settings(prefs).city)
        assertNull(Settings(prefs).lastSort)
    }
}
