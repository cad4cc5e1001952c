/*
 * Serializable slideshow settings whose filter defaults are read from App.config when each
 * instance is built. init rejects an empty source list and a probability outside 0..1.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import java.io.Serializable
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.DateBasedFilter
import sk.quabevan.photoframe.fs.ImageTypeSet
import sk.quabevan.photoframe.stream.StreamSource

data class SlideshowConfig(
	val src: StreamSource.SList,
	val isRandom: Boolean, val isProtectData: Boolean,
	val isFromCacheOnly: Boolean,
	val dateFilter: DateBasedFilter? = App.config.dateBasedFilter,
	val probabilityForOlderPhotos: Float = App.config.suppressOlderPhotos / 100f,
	val imageTypes: ImageTypeSet = App.config.imageTypes,
	val imageSizeFilter: ImageSizeFilterEnum = ImageSizeFilterEnum.valueOf(App.config.imageSizeFilter)
) : Serializable {

	init {
		require (src.sources.isNotEmpty()) { "Parameter src: invalid value $src: must not be empty" }
		require (probabilityForOlderPhotos in 0f..1f) { "$probabilityForOlderPhotos must be 0..1" }
	}

	companion object {
		/**
		 * Uses the configured startup sources, else the list from SList.load, and returns null
		 * when both are empty; the config it builds always sets isProtectData true and
		 * isFromCacheOnly false.
		 */
		@JvmStatic
		fun getAutoStartConfig(context: Context): SlideshowConfig? = StreamSource.SList(App.config.getStartupStreamSources(context).toList())
			.let { it.takeIf { !it.isEmpty() } ?: StreamSource.SList.load(context) }
			.let { it.takeIf { !it.isEmpty() }?.let { SlideshowConfig(it, App.config.isAutoStartRandom, true, false) } }
	}
}
