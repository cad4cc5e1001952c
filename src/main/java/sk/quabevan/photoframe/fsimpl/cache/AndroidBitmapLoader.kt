/*
 * Decodes an image file with Android's BitmapFactory in two passes. A bounds-only pass reads the
 * dimensions, so an unreadable file returns CantLoad and the filter can reject by size before any
 * pixels are allocated. A second pass then decodes with a power-of-two sample size chosen from
 * maxsize.
 */
package sk.quabevan.photoframe.fsimpl.cache

import android.graphics.BitmapFactory
import java.io.File
import sk.quabevan.photoframe.util.fixingFileNotFound

internal object AndroidBitmapLoader : BitmapLoader {

    override fun load(file: File, maxsize: Int, filter: ImageMetaFilter): LoadResult {
        // decode dimensions
        val opts = BitmapFactory.Options()
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; presetting outWidth
        // to -1 makes a failed decode show up as a non-positive width in the check below.
        opts.inJustDecodeBounds = true
        opts.outWidth = -1
        fixingFileNotFound {
            file.inputStream().use { stream ->
                BitmapFactory.decodeStream(stream, null, opts)
            }
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return LoadResult.CantLoad
        }
        val orgWidth = opts.outWidth
        val orgHeight = opts.outHeight
        if (!filter.accept(ImageMeta(file, orgWidth, orgHeight))) {
            return LoadResult.FilteredOut
        }

        // decode actual now
        opts.inPreferQualityOverSpeed = true
        opts.inJustDecodeBounds = false
        opts.inSampleSize = 1
        // Doubles the sample size until both sides are below twice maxsize; for example, 4000x3000
        // with maxsize 1000 gives 2000x1500, then 1000x750 at factor 4.
        while (opts.outWidth >= maxsize * 2 || opts.outHeight >= maxsize * 2) {
            opts.inSampleSize *= 2
            opts.outWidth /= 2
            opts.outHeight /= 2
        }
        BitmapLoader.log.debug("Loading ${file.absolutePath} ${orgWidth}x${orgHeight} downsampled to ${opts.outWidth}x${opts.outHeight} by the factor of ${opts.inSampleSize}, maxsize=$maxsize")

        val bitmap = fixingFileNotFound {
            file.inputStream().use { stream ->
                BitmapFactory.decodeStream(stream, null, opts)
            } ?: throw CorruptedImageException("Unknown error loading bitmap from $file, probably the file can not be loaded by Android: ${file.dumpStart()}")
        }
        return LoadResult.Success(bitmap)
    }

}
