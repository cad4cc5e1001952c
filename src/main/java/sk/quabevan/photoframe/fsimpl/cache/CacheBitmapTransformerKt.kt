/*
 * Bitmap and EXIF helpers for the cache transform. They shrink a bitmap by its shorter side, read
 * EXIF only from files that probe as JPEG, write EXIF into a different file, and apply an EXIF
 * orientation to the pixels. The EXIF helpers report problems as a null result or a log entry
 * instead of an exception.
 */
package sk.quabevan.photoframe.fsimpl.cache

import android.graphics.Bitmap
import android.graphics.Matrix
import android.support.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.min
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.util.probeIsJpeg

fun Bitmap.downscaledTo(maxsize: Int, recycleOld: Boolean = false): Bitmap {
    if (maxsize <= 0) throw IllegalArgumentException("$maxsize must be greater than 0")
    // The shorter side ends up at maxsize: 2000x1500 with maxsize 1000 gives a ratio of 0.667 and
    // about 1333x1000, while a ratio of 1 or more returns the same bitmap.
    val ratio = maxsize / min(width, height).toFloat()
    if (ratio < 1f) {
        return downscaled(ratio, recycleOld = recycleOld)
    } else {
        return this
    }
}

private fun Bitmap.downscaled(ratio: Float, recycleOld: Boolean = false): Bitmap {
    if (ratio !in 0f..1f) throw IllegalArgumentException("$ratio must be 0..1")
    val matrix = Matrix()
    matrix.postScale(ratio, ratio)

    return try {
        System.gc()
        // Filter false means no bilinear smoothing; the source is recycled only after the copy
        // exists.
        val bitmap = Bitmap.createBitmap(this@downscaled, 0, 0, width, height, matrix, false)
        if (bitmap == null) throw IllegalStateException("createBitmap() returned null?!? Bloody Android")
        if (recycleOld) {
            recycle()
            System.gc()
        }
        bitmap
    } catch (e: OutOfMemoryError) {
        System.gc()
        LoggerFactory.getLogger(CacheBitmapTransformer::class.java).error("Failed to downscale original bitmap $width x $height by ratio of $ratio", e)
        this@downscaled
    }
}

fun File.tryLoadExif(): ExifInterface? {
    try {
        if (probeIsJpeg()) {
            return ExifInterface(absolutePath)
        }
    } catch (ioe: IOException) {
        LoggerFactory.getLogger(CacheBitmapTransformer::class.java).error("I/O error loading exif of $absolutePath", ioe)
    } catch (t: Exception) {
        LoggerFactory.getLogger(CacheBitmapTransformer::class.java).error("Runtime error loading exif of $absolutePath", t)
    }
    return null
}

fun ExifInterface.saveTo(target: File) {
    try {
        // redirect the EXIF writer to the target file
        javaClass.getDeclaredField("mFilename").apply {
            isAccessible = true
            set(this@saveTo, target.absolutePath)
        }
        saveAttributes()
    } catch (t: Throwable) {
        LoggerFactory.getLogger(CacheBitmapTransformer::class.java).error("Failed to write EXIF data to $target")
        t.printStackTrace()
    }
}

fun Bitmap.exifRotate(exif: ExifInterface?): Bitmap {
    if (exif == null) return this

    val rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
    val matrix = Matrix()
    // ROTATE_270 uses -90 degrees, and the flip cases combine a rotation with a horizontal mirror;
    // a missing tag defaults to 1 (normal), and unknown values return the bitmap unchanged.
    when (rot) {
        ExifInterface.ORIENTATION_NORMAL -> return this
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
            matrix.setRotate(180f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        else -> return this
    }

    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
