/*
 * Checks that Config reads back what the settings screen and raw preference writes store:
 * first-run defaults, enum names, times of day, cache sizes, the date filter and ignored folders.
 * Each test writes through put or a preference widget and then reads the matching Config property.
 * A single Config built at construction sees every later write, so its properties read the
 * preferences on each access rather than caching them.
 */
package sk.quabevan.photoframe

import android.app.Activity
import android.preference.EditTextPreference
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.quabevan.photoframe.browser.Sort
import sk.quabevan.photoframe.frame.SlideshowTransitionEffect
import sk.quabevan.photoframe.fs.CacheFreeSpaceChecker
import sk.quabevan.photoframe.util.LocalTime

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val config = Config(app)
    /**
     * Booleans are stored as booleans and everything else as its toString (30 becomes "30"), like
     * the string-valued preferences the screen writes; commit writes synchronously before the next
     * read.
     */
    private fun put(vararg kv: Pair<String, Any>) = prefs.edit().apply {
        kv.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }
    }.commit()

    @Test
    fun settingsScreenStoresWhatConfigReads() {
        // Snapshots every Config property into one list, so a single equality compares them all.
        val read = { with(config) { listOf(isCheckConnectedAndUnmetered, slideshowDelay, isShowSlideshowOnStart,
            slideshowTransitionEffect, isClock, isClockBattery, ampm, isStartSlideshowOnPowerConnected,
            isStopSlideshowOnPowerDisconnected, isAutoStartRandom, isControlScreenBrightness, screenLock, dayBrightness,
            nightBrightness, startOfDay, endOfDay, isDimImage, dayDimming, nightDimming, isShortLivedCache,
            isDelaySlideshowOnBoot, isHideStatusBar, isShowPhotoEXIF, isShowPhotoEXIFSlideshow, isRaws, isHeifReader,
            isKeepScreenOn, isShowWifiOffMessage, dateBasedFilter, suppressOlderPhotos, isLoadWithHalfResolution,
            photoShowEffect, slideshowTransitionDuration, isShowPhotoFileName, photoPathFormat, exifWidgetMaxWidth,
            isAutoSkipCorruptedImages, scaleType, imageSizeFilter, tryLoadingThumbnailsFromRaws,
            onlyApplyEffectToLandscapePhoto, cacheSizeBytes, thumbnailCacheSizeBytes, ignoredDirs,
            clockTimeFormat, clockDateFormat, isClockWeatherForecast, weatherUnits) } }
        val defaults = read()
        // what the screen stores on first run (SettingsActivity.onCreate) parses to Config's own defaults
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false)
        // The XML defaults have now been written into the preferences, and the snapshot must not
        // change, so each XML default parses to the same value as Config's own fallback.
        assertEquals(defaults, read())
        // a delay typed into the screen
        val screen = SettingsActivity.SettingsFragment()
        // commitNow creates the fragment at once, so its preferences exist for the findPreference
        // lookup below.
        Robolectric.buildActivity(Activity::class.java).create().start().get()
            .fragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        (screen.findPreference("slideshowDelay") as EditTextPreference).text = "5000"
        // Setting the text stores the string "5000", which Config returns as a Long.
        assertEquals(5000L, config.slideshowDelay)
    }

    @Test
    fun enumsAreStoredByConstantName() {
        assertEquals(SlideshowTransitionEffect.Crossfade, config.slideshowTransitionEffect)
        // Enums are read from their constant names, so a raw string is enough to select one.
        put("photoShowEffect" to "KenBurns", "slideshowTransitionEffect" to "CardFlip")
        assertEquals(PhotoShowEffect.KenBurns, config.photoShowEffect)
        assertEquals(SlideshowTransitionEffect.CardFlip, config.slideshowTransitionEffect)
        // Writing goes the other way: the property stores the constant's name as a string.
        config.browserSort = Sort.NewestFirst
        assertEquals("NewestFirst", prefs.getString("browserSort", null))
        assertEquals(Sort.NewestFirst, config.browserSort)
    }

    @Test
    fun dayStartsAndEndsAtTimesOfDay() {
        assertEquals(LocalTime(6, 0, 0), LocalTime.parseOrNull(config.startOfDay))
        assertEquals(LocalTime(22, 0, 0), LocalTime.parseOrNull(config.endOfDay))
        // Config hands back the stored time text, which LocalTime.parseOrNull turns into hours,
        // minutes and seconds.
        put("startOfDay" to "7:30")
        assertEquals(LocalTime(7, 30, 0), LocalTime.parseOrNull(config.startOfDay))
        put("endOfDay" to "12:30")
        assertEquals(LocalTime(12, 30, 0), LocalTime.parseOrNull(config.endOfDay))
    }

    @Test
    fun cacheSizesAreMegabytesOrKeepOneGigabyteFree() {
        // "250" megabytes becomes MaxSize(250_000_000), which counts decimal megabytes; the
        // "2147483000" value instead yields DiskFreeSpace keeping 1_000_000_000 bytes free in the
        // app's cache dir.
        put("cacheSizeMb" to "250", "thumbnailCacheSizeMb" to "2147483000")
        assertEquals(CacheFreeSpaceChecker.MaxSize(250_000_000), config.cacheSizeBytes)
        val keepFree = config.thumbnailCacheSizeBytes as CacheFreeSpaceChecker.DiskFreeSpace
        assertEquals(1_000_000_000L, keepFree.freeSpaceBytes)
        assertEquals(App.get().myCacheDir, keepFree.cacheDir)
    }

    @Test
    fun dateFilterAndIgnoredFoldersSelectPhotos() {
        // With isDateFilter unset there is no filter at all.
        assertNull(config.dateBasedFilter)
        put("isDateFilter" to true, "filterNotOlderDays" to 30, "filterNotNewerDays" to 5, "isIgnoreYear" to true,
            "ignoredDirs" to " .thumbnails, Screen*,")
        // filterNotOlderDays 30 and filterNotNewerDays 5 become the day range -30..5, relative to
        // today.
        assertEquals(-30..5, config.dateBasedFilter!!.dayRange)
        assertTrue(config.dateBasedFilter!!.ignoreYear)
        // The comma-separated text is trimmed, the empty entry after the trailing comma is
        // dropped, and the pattern Screen* is kept as written.
        assertEquals(setOf(".thumbnails", "Screen*"), config.ignoredDirs)
    }
}
