/*
 * Loads a file as a bitmap bounded by maxsize by trying loaders in a fixed order: the raw
 * thumbnail loader when the config enables it, then AndroidBitmapLoader, then
 * NativeLibsBitmapLoader. The first Success wins, FilteredOut stops the search with null, and
 * CantLoad moves on to the next loader. When every loader gives CantLoad, a
 * CorruptedImageException carries a hex dump of the file's start. The other helpers build that
 * dump and decode an in-memory byte array in the same two-pass way AndroidBitmapLoader decodes a
 * file.
 */
@file:JvmName("BitmapLoaderKt")

package sk.quabevan.photoframe.fsimpl.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.io.InputStream
import sk.quabevan.photoframe.App

@Throws(IOException::class)
fun File.loadBitmap(maxsize: Int, filter: ImageMetaFilter): Bitmap? {
    if (maxsize <= 0) throw IllegalArgumentException("$maxsize must be greater than 0")

    val loaders = mutableListOf<BitmapLoader>()
    if (App.config.tryLoadingThumbnailsFromRaws) {
        loaders += RawThumbnailBitmapLoader
    }
    loaders += AndroidBitmapLoader
    loaders += NativeLibsBitmapLoader

    for (loader in loaders) {
        System.gc()
        val result = loader.load(this@loadBitmap, maxsize, filter)
        when (result) {
            is LoadResult.FilteredOut -> return null
            LoadResult.CantLoad -> {}
            is LoadResult.Success -> {
                var bitmap = result.bitmap
                // Loaders may return up to just under twice maxsize, so a result at least 1.25
                // times maxsize on either side is shrunk; downscaledTo scales by the shorter side,
                // so 1300x975 with maxsize 1000 comes back unchanged.
                if (bitmap.width >= maxsize * 1.25f || bitmap.height >= maxsize * 1.25f) {
                    bitmap = bitmap.downscaledTo(maxsize, recycleOld = true)
                    BitmapLoader.log.debug("Downscaling to ${bitmap.width}x${bitmap.height}, maxsize=$maxsize")
                }
                return bitmap
            }
        }
    }

    throw CorruptedImageException("Failed to load the image ${this@loadBitmap}: ${dumpStart()}")
}

@Suppress("NOTHING_TO_INLINE", "SpellCheckingInspection")
private inline fun Byte.toHex() = "%02X".format(this)

/**
 * Reads at most maxSize bytes, since each byte adds two characters, and stops early at end of
 * stream.
 */
private fun InputStream.toHex(maxSize: Int = 16): String {
    val sb = StringBuilder()
    while (sb.length < maxSize * 2) {
        val b = read()
        if (b == -1) break
        sb.append(b.toByte().toHex())
    }
    return sb.toString()
}

/**
 * Produces the file length followed by up to 16 leading bytes as hex; a read failure is appended
 * as text rather than thrown, so the error message can still be built.
 */
internal fun File.dumpStart(): String {
    val sb = StringBuilder()
    sb.append("fsize ").append(length()).append(" ")
    try {
        val hex = inputStream().use {
            it.toHex()
        }
        sb.append(hex)
    } catch (t: Exception) {
        t.printStackTrace()
        sb.append(t)
    }
    return sb.toString()
}

internal fun ByteArray.loadBitmapViaAndroid(file: File, maxsize: Int, filter: ImageMetaFilter): LoadResult {
    if (maxsize <= 0) throw IllegalArgumentException("$maxsize must be greater than 0")

    System.gc()

    // decode dimensions
    val opts = BitmapFactory.Options()
    opts.inJustDecodeBounds = true
    opts.outWidth = -1
    // Same bounds-only pass as AndroidBitmapLoader, run over the whole array.
    BitmapFactory.decodeByteArray(this, 0, size, opts)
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
    while (opts.outWidth >= maxsize * 2 || opts.outHeight >= maxsize * 2) {
        opts.inSampleSize *= 2
        opts.outWidth /= 2
        opts.outHeight /= 2
    }
    BitmapLoader.log.debug("Loading raw thumbnail from $file ${orgWidth}x${orgHeight} downsampled to ${opts.outWidth}x${opts.outHeight} by the factor of ${opts.inSampleSize}, maxsize=$maxsize")

    return LoadResult.Success(
            run {
                BitmapFactory.decodeByteArray(this, 0, size, opts)
            } ?: throw CorruptedImageException("Unknown error loading bitmap from $file, probably the file can not be loaded by Android"))
}
