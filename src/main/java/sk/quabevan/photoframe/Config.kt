/*
 * Exposes the app settings as typed Kotlin properties over the default SharedPreferences, most of
 * them declared through delegates from the imported util package. Derived getters turn raw values
 * into ready objects: cache limits, the date filter, the ignored directory set and clock formats.
 * Derived getters recompute on each access, so a changed setting shows up on the next read. A few
 * keys are read and written directly inside blocks synchronized on the preferences object: the
 * startup stream IDs, the background color, the date format and the weather values.
 */
package sk.quabevan.photoframe

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import sk.quabevan.aedict.util.*
import sk.quabevan.photoframe.browser.Sort
import sk.quabevan.photoframe.frame.PathFormat
import sk.quabevan.photoframe.frame.SlideshowTransitionEffect
import sk.quabevan.photoframe.fs.CacheFreeSpaceChecker
import sk.quabevan.photoframe.fs.DateBasedFilter
import sk.quabevan.photoframe.fs.ImageTypeSet
import sk.quabevan.photoframe.stream.StreamSource

/**
 * App settings, each one backed by a [SharedPreferences] entry.
 */
// Typed access to the app settings, backed by the default shared preferences.
// Each property reads its preference with the given default.
class Config(context: Context) {
    /**
     * This object is also the lock for every synchronized block below, so the direct reads and
     * writes in this class run one at a time.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        /**
         * @param settingValue the cache size in megabytes; values of 2147483000 and above
         * mean that the cache may grow as long as 1 GB of disk space stays free.
         */
        @JvmStatic
        fun getCacheSize(settingValue: String): CacheFreeSpaceChecker {
            // toLong throws NumberFormatException for non-numeric text.
            val settingSize = settingValue.toLong()
            // For example, "500" gives MaxSize of 500 000 000 bytes. "2147483000" takes the first
            // branch, which keeps 1 000 000 000 bytes free in the app cache dir.
            return if (settingSize >= 2147483000L)
                CacheFreeSpaceChecker.DiskFreeSpace(1000000000L, App.get().myCacheDir)
            else
                CacheFreeSpaceChecker.MaxSize(settingSize * 1000 * 1000)
        }

    }

    /**
     * Properties with key use that explicit preference name; the rest pass only a default.
     */
    val isCheckConnectedAndUnmetered: Boolean by prefs.key("checkWifiConnected").default(true)
    val slideshowDelay: Long by prefs.default(3000L)
    var browserSort: Sort by prefs.default(Sort.FileNameAZ)
    var isShowSlideshowOnStart: Boolean by prefs.key("showSlideshowOnStart").default(false)
    val slideshowTransitionEffect: SlideshowTransitionEffect by prefs.default(SlideshowTransitionEffect.Crossfade)
    // No default value: unset means null
    var slideshowBackgroundImage: String? by prefs.kotlin.validator { value ->
                if (value != null) {
                    // A set path must be absolute exactly as given, must exist, must be non-empty
                    // and must be readable; null passes unchecked.
                    val f = File(value as String);
                    assert(f.absolutePath == value && f.exists() && f.length() != 0L
                            && f.canRead()) { "$value: ${f.exists()} ${f.length()}" }
                }
            }
    val isClock: Boolean by prefs.key("showClock").default(true)
    val isClockBattery: Boolean by prefs.key("showBatteryStatus").default(false)
    val ampm: Boolean by prefs.default(false)
    var forecastCity: String by prefs.default("")
    var forecastCityId: Long? by prefs.kotlin

    val isStartSlideshowOnPowerConnected: Boolean by prefs.default(false)
    val isStopSlideshowOnPowerDisconnected: Boolean by prefs.default(false)
    val isAutoStartRandom: Boolean by prefs.default(true)
    val isControlScreenBrightness: Boolean by prefs.key("controlScreenBrightness").default(false)
    val screenLock: Long by prefs.key("screenLock").default(1L)
    val dayBrightness: Int by prefs.key("dayBrightness").default(80)
    val nightBrightness: Int by prefs.key("nightBrightness").default(30)
    val startOfDay: String by prefs.default("6:00")
    val endOfDay: String by prefs.default("22:00")
    val isDimImage: Boolean by prefs.default(false)
    val dayDimming: Int by prefs.default(0)
    val nightDimming: Int by prefs.default(0)
    val isShortLivedCache: Boolean by prefs.default(false)
    val isDelaySlideshowOnBoot: Boolean by prefs.default(false)
    val isHideStatusBar: Boolean by prefs.default(true)
    var slideshowBackgroundMusic: String? by prefs.default("")
    var isShowPhotoEXIF: Boolean by prefs.default(true)
    val isShowPhotoEXIFSlideshow: Boolean by prefs.default(true)
    val isRaws: Boolean by prefs.default(false)
    val isHeifReader: Boolean by prefs.default(false)
    var isKeepScreenOn: Boolean by prefs.default(true)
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
    val photoPathFormat: PathFormat by prefs.default(PathFormat.ParentOnly)

    val exifWidgetMaxWidth: Int by prefs.default(100)
    var isAlreadyRated: Boolean by prefs.default(false)
    var ratingCountdown: Int by prefs.default(15)

    var isMegaNativeFileSystem: Boolean by prefs.default(false)

    var isAutoSkipCorruptedImages: Boolean by prefs.default(true)

    var scaleType: String by prefs.default("FIT_CENTER")

    // Stored as the enum constant name
    var imageSizeFilter: String by prefs.default("AllImages")

    val tryLoadingThumbnailsFromRaws: Boolean by prefs.default(false)

    var licenseUnlockKey: String? by prefs.kotlin

    val onlyApplyEffectToLandscapePhoto: Boolean by prefs.default(false)

    /**
     * The megabyte values are stored as strings and parsed by getCacheSize on each access. With
     * the defaults, images get 500 MB and thumbnails get 100 MB.
     */
    private val cacheSizeMb: String by prefs.default("500")
    val cacheSizeBytes: CacheFreeSpaceChecker get() = getCacheSize(cacheSizeMb)
    private val thumbnailCacheSizeMb: String by prefs.default("100")
    val thumbnailCacheSizeBytes: CacheFreeSpaceChecker get() = getCacheSize(thumbnailCacheSizeMb)

    // HEIF is read natively from Android 9, below that only through the HeifReader
    val imageTypes: ImageTypeSet get() = ImageTypeSet(true, isRaws, Build.VERSION.SDK_INT >= 28 || (isHeifReader && App.maybeUseHeifReader()))
    /**
     * The older bound is negated, so the defaults 60 and 15 give -60..15. When the date filter is
     * off, no filter object is built.
     */
    val dateBasedFilter: DateBasedFilter? get() = if (isDateFilter) DateBasedFilter(dayRange = -filterNotOlderDays..filterNotNewerDays, ignoreYear = isIgnoreYear) else null
    // Comma-separated directory-name masks, such as ".thumbnails, Screenshots"
    private val ignoredDirMasks: String by prefs.key("ignoredDirs").default("")
    /**
     * ".thumbnails, Screenshots" splits into ".thumbnails" and " Screenshots", which trim to a
     * two-entry set. An empty setting splits into one empty entry, which the blank filter has to
     * drop.
     */
    val ignoredDirs: Set<String> get() = ignoredDirMasks.split(',').map { it.trim() }.filterNotBlank().toSet()

    fun getStartupStreamSources(activity: Context): Set<StreamSource> = synchronized(prefs) {
        // The empty-set default makes the !! hold when the key is unset.
        val startupIds = prefs.getStringSet("showSlideshowOnStartIDs", setOf())!!;
        // The result is a new set built from the freshly loaded list, so the preference set itself
        // is not handed to callers.
        val list = StreamSource.SList.load(activity);
        // stream sources erased in the meantime are skipped
        startupIds.mapNotNull { list.byIdNull(it) }.toSet()
    }

    fun setShowStreamsOnStart(ids: Set<String>) {
        // The whole set replaces the previous IDs in one apply, which updates memory at once and
        // persists asynchronously.
        synchronized(prefs) { prefs.edit().putStringSet("showSlideshowOnStartIDs", ids).apply() }
    }

    // the stored color is always forced to be fully opaque
    var slideshowBackgroundColor: Int
        get() = synchronized(prefs) {
            // OR with 0xff000000 sets the alpha byte, so the default 0x2a2a2a reads back as
            // 0xff2a2a2a, and a stored translucent color also comes back opaque.
            prefs.getInt("SlideshowBackgroundColor", 0x2a2a2a) or 0xff000000.toInt()
        }
        set(bgcolor) {
        synchronized(prefs) {
            // Putting a null string removes the slideshowBackgroundImage key in the same commit.
            // Picking a color therefore drops any background image, and applySlideshowBackground
            // falls back to the color.
            prefs.edit().putInt("SlideshowBackgroundColor", bgcolor)
                    .putString("slideshowBackgroundImage", null)
                    .apply();
        }
    }

    /**
     * The image takes precedence whenever its path is non-blank. Otherwise the view gets the
     * opaque color from the getter above.
     */
    fun applySlideshowBackground(view: View) {
        val bgImg = slideshowBackgroundImage;
        if (!bgImg.isNullOrBlank()) {
            view.background = Drawable.createFromPath(bgImg);
        } else {
            view.setBackgroundColor(slideshowBackgroundColor);
        }
    }

    /**
     * Each access builds a new SimpleDateFormat, so callers never share one instance. ampm picks a
     * 12-hour pattern with a marker, like 09:05 PM, or a 24-hour one, like 21:05.
     */
    val clockTimeFormat: DateFormat get() = SimpleDateFormat(if (ampm) "hh:mm aa" else "HH:mm")
    val clockDateFormat: DateFormat
        get() = synchronized(prefs) {
            prefs.getString("dateFormat", "Default")!!
                .let {
                    when {
                        // "Default" is matched ignoring case and yields the locale's full date
                        // style. Any other stored text is used as a pattern, and SimpleDateFormat
                        // throws IllegalArgumentException if it is not valid.
                        it.equals("Default", true) -> SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL)
                        else -> SimpleDateFormat(it)
                    }
                }
        }

    /**
     * An unset or blank forecastCity key turns the forecast off here.
     */
    val isClockWeatherForecast: Boolean
        get() = synchronized(prefs) { isClock && prefs.getBoolean("showForecast", false) && !prefs.getString("forecastCity", null).isNullOrBlank() }

    /**
     * Both city getters return null unless the clock, showForecast and a non-blank city are all
     * set. The city name is trimmed of surrounding spaces.
     */
    val weatherCity: String?
        get() = synchronized(prefs) { if (!isClockWeatherForecast) null else forecastCity.trim() }
    /**
     * The ID is passed through as stored, independently of the city name.
     */
    val weatherCityId: Long?
        get() = synchronized(prefs) { if (!isClockWeatherForecast) null else forecastCityId }
    // "default" units are reported as null
    val weatherUnits: String?
        get() = synchronized(prefs) { prefs.getString("forecastUnits", "metric")!!.let { if (it.equals("default", true)) null else it } }
}
