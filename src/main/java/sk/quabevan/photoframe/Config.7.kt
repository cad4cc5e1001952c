package sk.quabevan.photoframe

import sk.quabevan.photoframe.fs.CacheFreeSpaceChecker
import java.io.IOException

public class Config {
  @get:Throws(IOException::class)
  public val tryLoadingThumbnailsFromRaws: Boolean by booleanPref(R.string.pref_try_loading_thumbnails_from_raws_key, R.string.pref_try_loading_thumbnails_from_raws_default)

  public var licenseUnlockKey: String? by stringPref(R.string.pref_license_unlock_key, R.string.pref_license_unlock_key_default)

  public val onlyApplyEffectToLandscapePhoto: Boolean by booleanPref(R.string.pref_only_apply_effect_to_landscape, R.string.pref_only_apply_effect_to_landscape_default)

  public companion object {
    @JvmStatic
    fun getCacheSize(settingValue: String): CacheFreeSpaceChecker {
      // toLong throws NumberFormatException when the setting is empty or not a whole number.
      val cacheSizeMB = settingValue.toLong()

      return if (cacheSizeMB >= 2147483000L) {
        // should be big enough to use free disk space instead
        CacheFreeSpaceChecker.DiskFreeSpace(1000 * 1000 * 1000L, App.get().myCacheDir)
      } else {
        // Megabytes here are decimal, so a setting of 500 gives 500,000,000 bytes.
        CacheFreeSpaceChecker.MaxSize(cacheSizeMB * 1000 * 1000L)
      }
    }
  }
}
