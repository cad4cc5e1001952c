package sk.quabevan.photoframe

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import java.io.File

import sk.quabevan.aedict.util.KSharedPreferences
import sk.quabevan.aedict.util.getValue
import sk.quabevan.aedict.util.setValue
import sk.quabevan.photoframe.frame.SlideshowTransitionEffect
import sk.quabevan.photoframe.stream.StreamSource

class Config(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("photoframe", Context.MODE_PRIVATE);

    fun getStartupStreamSources(activity: Context): Set<StreamSource> = synchronized(prefs) {
        // The non-null default makes this never null, even when the key was never stored.
        val startupIds = prefs.getStringSet("showSlideshowOnStartIDs", setOf())!!;
        val list = StreamSource.SList.load(activity);
        // stream sources erased in the meantime are skipped
        startupIds.mapNotNull { list.byIdNull(it) }.toSet()
    }

    val slideshowTransitionEffect: SlideshowTransitionEffect by KSharedPreferences(prefs = prefs,
            key = "slideshowTransitionEffect", default = SlideshowTransitionEffect.ALPHA);

    // the stored color is always forced to be fully opaque
    val slideshowBackgroundColor: Int
        get() = synchronized(prefs) {
            // For example, the default 0x2a2a2a is read as 0xff2a2a2a.
            prefs.getInt("SlideshowBackgroundColor", 0x2a2a2a) or 0xff000000.toInt()
        }

    fun setSlideshowBackgroundColor(bgcolor: Int) {
        synchronized(prefs) {
            // Clearing the image is required because applySlideshowBackground prefers a non-blank
            // image path over the color.
            prefs.edit().putInt("SlideshowBackgroundColor", bgcolor)
                    .putString("slideshowBackgroundImage", null)
                    .apply();
        }
    }

    var slideshowBackgroundImage: String? by KSharedPreferences<String?>(prefs = prefs, key = "slideshowBackgroundImage",
            default = null,
            validator = { value ->
                if (value != null) {
                    val f = File(value);
                    // A non-null path must be absolute and name an existing, readable, non-empty
                    // file; null is always accepted.
                    assert(f.absolutePath == value && f.exists() && f.length() != 0L
                            && f.canRead()) { "$value: ${f.exists()} ${f.length()}" }
                }
            });

    fun applySlideshowBackground(view: View) {
        val bgImg = slideshowBackgroundImage;
        // A null or blank path falls back to the color.
        if (!bgImg.isNullOrBlank()) {
            view.background = Drawable.createFromPath(bgImg);
        } else {
            view.setBackgroundColor(slideshowBackgroundColor);
        }
    }

    val isClock: Boolean by KSharedPreferences(prefs = prefs, key = "isClock", default = true);
}
