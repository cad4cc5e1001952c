/*
 * Picks the best size from a PhotoSizes for a target pixel size: the thumbnail cache's size for
 * thumbnails, or the screen's longer side for full-screen display.
 */
package sk.quabevan.photoframe.util.android

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailCache
import sk.quabevan.photoframe.util.PhotoSizes

fun <T> PhotoSizes<T>.pickBestThumbnailSize(): PhotoSizes.Size<T> {
    return pickBestSize(ThumbnailCache.getThumbnailSizePixels())
}

fun <T> PhotoSizes<T>.pickBestScreenSize(): PhotoSizes.Size<T> {
    val metrics = App.get().resources.displayMetrics
    // Using the larger of width and height gives the same choice in portrait and in landscape.
    return pickBestSize(Math.max(metrics.widthPixels, metrics.heightPixels))
}
