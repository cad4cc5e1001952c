package sk.quabevan.photoframe

// Settings read from shared preferences through KSharedPreferences delegates.
class Config {
    val dayDimming: Int by kPrefs.int(defaultId = R.integer.default_day_dimming)

    val nightDimming: Int by kPrefs.int(defaultId = R.integer.default_night_dimming)

    val isShortLivedCache: Boolean by kPrefs.boolean(defaultId = R.bool.default_is_short_lived_cache)

    /**
     * Default is hard-coded false here, not taken from a resource like the others.
     */
    val isDelaySlideshowOnBoot: Boolean by kPrefs.boolean(default = false)
}
