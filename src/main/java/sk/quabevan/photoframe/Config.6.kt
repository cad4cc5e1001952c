package sk.quabevan.photoframe

public class Config {

    // Each value is stored in the shared preferences through its KSharedPreferences delegate.
    public val isHideStatusBar: Boolean by isHideStatusBarDelegate

    /**
     * Nullable, so callers must handle a null value.
     */
    public var slideshowBackgroundMusic: String? by slideshowBackgroundMusicDelegate

    public var isShowPhotoEXIF: Boolean by isShowPhotoEXIFDelegate

}
