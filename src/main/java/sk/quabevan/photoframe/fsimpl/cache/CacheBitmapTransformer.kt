/*
 * Turns a cached source image into a JPEG of bounded size. The file is decoded with loadBitmap,
 * scaled so its shorter side is at most maxsize, rotated upright from its EXIF orientation, and
 * compressed into the target. EXIF is copied when requested, with orientation reset to normal, and
 * a failed write deletes the partial target before rethrowing.
 */
package sk.quabevan.photoframe.fsimpl.cache

import android.content.Context
import android.graphics.Bitmap
import android.support.media.ExifInterface
import android.util.DisplayMetrics
import java.io.File
import java.io.IOException
import org.jetbrains.anko.windowManager
import org.slf4j.LoggerFactory
import sk.quabevan.android.DirUtils
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.CacheFileSystem
import sk.quabevan.photoframe.fs.IFileSystem

class CacheBitmapTransformer private constructor(private val maxsize: Int,
                                                 private val quality: Int,
                                                 private val copyExif: Boolean) : CacheFileSystem.CacheTransform {

    /**
     * The public constructor fixes JPEG quality at 75.
     */
    constructor(maxsize: Int, copyExif: Boolean) : this(maxsize, 75, copyExif)

    init {
        if (maxsize <= 0) throw IllegalArgumentException("Parameter maxsize: invalid value $maxsize: must be 1 or greater")
        if (quality !in 0..100) throw IllegalArgumentException("Parameter quality: invalid value $quality: must be 0..100")
    }

    companion object {
        private val log = LoggerFactory.getLogger(CacheBitmapTransformer::class.java)

        @JvmStatic
        fun getMaxSize(context: Context): Int {
            val metrics = DisplayMetrics()
            context.windowManager.defaultDisplay.getMetrics(metrics)
            val maxsize = maxOf(metrics.widthPixels, metrics.heightPixels)
            return if (App.config.isLoadWithHalfResolution) maxsize / 2 else maxsize
        }
    }

    @Throws(IOException::class)
    override fun transform(file: IFileSystem.LocalFile, target: File) {
        // The !! turns a null, which loadBitmap returns only for FilteredOut, into a
        // NullPointerException.
        val original = file.localCache.loadBitmap(maxsize, ImageMetaFilter.ANY)!!

        val downscaled = original.downscaledTo(maxsize, recycleOld = true)
        val exif = file.localCache.tryLoadExif()
        val rotated = downscaled.exifRotate(exif)
        // The pixels are already upright, so the saved EXIF is marked normal to keep viewers from
        // rotating the image a second time.
        exif?.setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_NORMAL}")

        try {
            DirUtils.mkdirs(target.parentFile)
            target.outputStream().use { stream ->
                rotated.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            }
            if (copyExif && exif != null) {
                exif.saveTo(target)
            }
        } catch (t: Throwable) {
            if (!target.delete()) {
                log.warn("Compress failed, and also failed to delete target file $target")
            }
            throw t
        }
    }

}
