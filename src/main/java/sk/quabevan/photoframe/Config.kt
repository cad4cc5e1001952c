package sk.quabevan.photoframe

import android.content.SharedPreferences
import sk.quabevan.aedict.util.*
import sk.quabevan.photoframe.browser.Sort
import sk.quabevan.photoframe.frame.PathFormat
import sk.quabevan.photoframe.frame.SlideshowTransitionEffect
import sk.quabevan.photoframe.fs.CacheFreeSpaceChecker

/**
 * App settings, each one backed by a [SharedPreferences] entry.
 */
class Config(private val prefs: SharedPreferences) {

    companion object {
        /**
         * @param settingValue the cache size in megabytes; values of 2147483000 and above
         * mean that the cache may grow as long as 1 GB of disk space stays free.
         */
        @JvmStatic
        fun getCacheSize(settingValue: String): CacheFreeSpaceChecker {
            // Throws NumberFormatException if the setting is not a whole number. A value of "500"
            // gives MaxSize(500000000): megabytes are counted as 1000 × 1000 bytes, not 1024 ×
            // 1024.
            val settingSize = settingValue.toLong()
            // Any value at or above this threshold switches from a fixed size cap to keeping free
            // space on the disk.
            return if (settingSize >= 2147483000L)
                // 1000000000 bytes (1 GB in decimal units) must stay free on the volume holding
                // the cache directory.
                CacheFreeSpaceChecker.DiskFreeSpace(1000000000L, App.get().myCacheDir)
            else
                CacheFreeSpaceChecker.MaxSize(settingSize * 1000 * 1000)
        }

    }

    /**
     * Each property reads its entry on every access. The ones declared var also write back to
     * prefs, while val ones cannot be set through this class.
     */
    val isCheckConnectedAndUnmetered: Boolean by prefs.boolean(Key.CHECK_UNMETERED, false)
    val slideshowDelay: Long by prefs.long(Key.SLIDESHOW_DELAY, 120L)
    /**
     * The default is given as the enum's name, so renaming Sort.NATURAL also changes the fallback.
     */
    var browserSort: Sort by prefs.enum<Sort>(Key.BROWSER_SORT, Sort.NATURAL.name)
    var isShowSlideshowOnStart: Boolean by prefs.boolean(Key.SHOW_SLIDESHOW_ON_START, false)
    /**
     * For enum settings the default is a string, not an enum constant.
     */
    val slideshowTransitionEffect: SlideshowTransitionEffect by
        prefs.enum<SlideshowTransitionEffect>(Key.SLIDESHOW_TRANSITION_EFFECT, "None")
    var slideshowBackgroundImage: String by prefs.string(Key.SLIDESHOW_BACKGROUND, "")
    val isClock: Boolean by prefs.boolean(Key.CLOCK, false)
    val isClockBattery: Boolean by prefs.boolean(Key.CLOCK_BATTERY, true)
    val ampm: Boolean by prefs.boolean(Key.AMPM, false)
    var forecastCity: String by prefs.string(Key.FORECAST_CITY, "")
    /**
     * Has no default, so this is null when the key is unset.
     */
    var forecastCityId: Long? by prefs.nullableLong(Key.FORECAST_CITY_ID)
    val isStartSlideshowOnPowerConnected: Boolean by
        prefs.boolean(Key.START_SLIDESHOW_ON_POWER_CONNECTED, false)
    val isStopSlideshowOnPowerDisconnected: Boolean by
        prefs.boolean(Key.STOP_SLIDESHOW_ON_POWER_DISCONNECTED, false)
    val isAutoStartRandom: Boolean by
        prefs.boolean(Key.AUTOSTART_RANDOM, true)
    val isControlScreenBrightness: Boolean by
        prefs.boolean(Key.CONTROL_SCREEN_BRIGHTNESS, false)
    val screenLock: Int by
        prefs.int(Key.SCREEN_LOCK, 0)

    val dayBrightness: Int by prefs.int(Key.DAY_BRIGHTNESS, 75)
    val nightBrightness: Int by prefs.int(Key.NIGHT_BRIGHTNESS, 50)
    /**
     * The start and end hours are stored as two-digit strings, not as ints.
     */
    val startOfDay: String by prefs.string(Key.START_OF_DAY, "07")
    val endOfDay: String by prefs.string(Key.END_OF_DAY, "20")
    val isDimImage: Boolean by prefs.boolean(Key.DIM_IMAGE, false)
    val dayDimming: Int by prefs.int(Key.DAY_DIMMING, 80)
    val nightDimming: Int by prefs.int(Key.NIGHT_DIMMING, 60)

    val isShortLivedCache: Boolean by prefs.boolean(Key.SHORT_LIVED_CACHE, false)
    val isDelaySlideshowOnBoot: Boolean by prefs.boolean(Key.DELAY_SLIDESHOW_ON_BOOT, false)
    val isHideStatusBar: Boolean by prefs.boolean(Key.HIDE_STATUS_BAR, false)
    var slideshowBackgroundMusic: String by prefs.string(Key.SLIDESHOW_BACKGROUND_MUSIC, "")
    var isShowPhotoEXIF: Boolean by prefs.boolean(Key.SHOW_PHOTO_EXIF, true)
    val isShowPhotoEXIFSlideshow: Boolean by
        prefs.boolean(Key.SHOW_PHOTO_EXIF_SLIDESHOW, true)
    val isRaws: Boolean by prefs.boolean(Key.RAWS, false)
    val isHeifReader: Boolean by prefs.boolean(Key.HEIF_READER, false)
    var isKeepScreenOn: Boolean by prefs.boolean(Key.KEEP_SCREEN_ON, true)
    val isShowWifiOffMessage: Boolean by prefs.boolean(Key.SHOW_WIFI_OFF_MESSAGE, true)
    val isDateFilter: Boolean by prefs.boolean(Key.DATE_FILTER, false)
    val filterNotOlderDays: Int by prefs.int(Key.DATE_FILTER_MIN_AGE, 90)
    val isIgnoreYear: Boolean by prefs.boolean(Key.DATE_FILTER_IGNORE_YEAR, true)
    val filterNotNewerDays: Int by prefs.int(Key.DATE_FILTER_MAX_AGE, 30)
    val suppressOlderPhotos: Int by prefs.int(Key.SUPPRESS_OLDER_PHOTOS, 0)
    val isLoadWithHalfResolution: Boolean by
        prefs.boolean(Key.LOAD_WITH_HALF_RESOLUTION, false)
    val photoShowEffect: PhotoShowEffect by prefs.enum<PhotoShowEffect>(Key.PHOTO_SHOW_EFFECT, "zoom")
    val slideshowTransitionDuration: Long by
        prefs.long(Key.SLIDESHOW_TRANSITION_DURATION, 2L)
    val isShowPhotoFileName: Boolean by prefs.boolean(Key.SHOW_PHOTO_FILENAME, false)
    val photoPathFormat: PathFormat by prefs.enum<PathFormat>(Key.PHOTO_FILENAME_FORMAT, "2")
    val exifWidgetMaxWidth: Int by prefs.int(Key.EXIF_WIDGET_MAX_WIDTH, 50)
    var isAlreadyRated: Boolean by prefs.boolean(Key.ALREADY_RATED, false)
    var ratingCountdown: Int by prefs.int(Key.RATING_COUNTDOWN, 0)
    var isMegaNativeFileSystem: Boolean by
        prefs.boolean(Key.MEGA_NATIVE_FILE_SYSTEM, false)
    var isAutoSkipCorruptedImages: Boolean by
        prefs.boolean(Key.AUTO_SKIP_CORRUPTED_IMAGES, true)
    var scaleType: String by prefs.string(Key.SCALE_TYPE, "centerCrop")
    var imageSizeFilter: String by prefs.string(Key.IMAGE_SIZE_FILTER, "0")
    val tryLoadingThumbnailsFromRaws: Boolean by
        prefs.boolean(Key.TRY_LOADING_THUMBNAILS_FROM_RAWS, false)
    var licenseUnlockKey: String by prefs.string(Key.LICENSE_UNLOCK_KEY, "0")
    val onlyApplyEffectToLandscapePhoto: Boolean by
        prefs.boolean(Key.ONLY_APPLY_EFFECT_TO_LANDSCAPE_PHOTO, false)
}
