package sk.quabevan.photoframe

import android.content.Context
import android.preference.PreferenceManager
import sk.quabevan.aedict.util.default
import sk.quabevan.aedict.util.key
import sk.quabevan.aedict.util.kotlin
import sk.quabevan.photoframe.browser.Sort
import sk.quabevan.photoframe.frame.PathFormat
import sk.quabevan.photoframe.frame.SlideshowTransitionEffect

// Typed access to the app settings, backed by the default shared preferences.
// Each property reads its preference with the given default.
class Config(context: Context) {
    /**
     * Every property shares this one preferences file, so no two properties may use the same key.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Stored under the explicit key "checkWifiConnected". Changing this string leaves values saved
     * under the old key unread, so the default applies again.
     */
    val isCheckConnectedAndUnmetered: Boolean by prefs.key("checkWifiConnected").default(true)
    val slideshowDelay: Long by prefs.default(3000L)
    val browserSort: Sort by prefs.default(Sort.FileNameAZ)
    val isShowSlideshowOnStart: Boolean by prefs.key("showSlideshowOnStart").default(false)
    val slideshowTransitionEffect: SlideshowTransitionEffect by prefs.default(SlideshowTransitionEffect.Crossfade)
    // No default value: unset means null
    val slideshowBackgroundImage: String? by prefs.kotlin
    val isClock: Boolean by prefs.key("showClock").default(true)
    val isClockBattery: Boolean by prefs.key("showBatteryStatus").default(false)
    val ampm: Boolean by prefs.default(false)
    val forecastCity: String by prefs.default("")
    /**
     * Has no default, so it is null until a value is stored.
     */
    val forecastCityId: Int? by prefs.kotlin

    val isStartSlideshowOnPowerConnected: Boolean by prefs.default(false)
    val isStopSlideshowOnPowerDisconnected: Boolean by prefs.default(false)
    val isAutoStartRandom: Boolean by prefs.default(true)
    val isControlScreenBrightness: Boolean by prefs.key("controlScreenBrightness").default(false)
    val screenLock: Int by prefs.key("screenLock").default(1)
    val dayBrightness: Int by prefs.key("dayBrightness").default(80)
    val nightBrightness: Int by prefs.key("nightBrightness").default(30)
    /**
     * Times are strings in hours:minutes form on a 24-hour clock. For example, "22:00" below ends
     * the day at 10 PM.
     */
    val startOfDay: String by prefs.default("6:00")
    val endOfDay: String by prefs.default("22:00")
    val isDimImage: Boolean by prefs.default(false)
    val dayDimming: Int by prefs.default(0)
    val nightDimming: Int by prefs.default(0)
    val isShortLivedCache: Boolean by prefs.default(false)
    val isDelaySlideshowOnBoot: Boolean by prefs.default(false)
    val isHideStatusBar: Boolean by prefs.default(true)
    val slideshowBackgroundMusic: String by prefs.default("")
    val isShowPhotoEXIF: Boolean by prefs.default(true)
    val isShowPhotoEXIFSlideshow: Boolean by prefs.default(true)
    val isRaws: Boolean by prefs.default(false)
    val isHeifReader: Boolean by prefs.default(false)
    val isKeepScreenOn: Boolean by prefs.default(true)
    val isShowWifiOffMessage: Boolean by prefs.default(true)
    val isDateFilter: Boolean by prefs.default(false)
    val filterNotOlderDays: Int by prefs.default(60)
    val isIgnoreYear: Boolean by prefs.default(false)
    val filterNotNewerDays: Int by prefs.default(15)
    val suppressOlderPhotos: Int by prefs.default(50)
    val isLoadWithHalfResolution: Boolean by prefs.default(false)
    val photoShowEffect: PhotoShowEffect by prefs.default(PhotoShowEffect.Static)
    val slideshowTransitionDuration: Long by prefs.default(300L)
    val isShowPhotoFileName: Boolean by prefs.default(false)
    /**
     * Declared var, unlike most settings here, so callers can assign it through this class.
     * isAlreadyRated is the only other one.
     */
    var photoPathFormat: PathFormat by prefs.default(PathFormat.ParentOnly)

    val exifWidgetMaxWidth: Int by prefs.default(100)
    var isAlreadyRated: Boolean by prefs.default(false)
    val ratingCountdown: Int by prefs.default(15)

    val isMegaNativeFileSystem: Boolean by prefs.default(false)

    val isAutoSkipCorruptedImages: Boolean by prefs.default(true)

    /**
     * Kept as a plain String rather than an enum, so whatever text is stored reaches callers
     * unconverted.
     */
    val scaleType: String by prefs.default("FIT_CENTER")

    // Stored as the enum constant name
    val imageSizeFilter: ImageSizeFilter by prefs.default("AllImages")

    val tryLoadingThumbnailsFromRaws: Boolean by prefs.default(false)

    val licenseUnlockKey: String? by prefs.kotlin

    val onlyApplyEffectToLandscapePhoto: Boolean by prefs.default(false)
}
