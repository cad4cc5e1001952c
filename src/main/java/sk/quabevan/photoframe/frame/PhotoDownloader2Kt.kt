/*
 * These are pipeline stages chained by PhotoDownloader2, and each wraps a blocking channel in a
 * new one. filterExisting drops files whose cached copy is gone. loadBitmap decodes and downscales
 * each file, turning failures into skips or error items. loadExif and rotateBitmapAccordingToExif
 * touch only Image items and pass errors through unchanged.
 */
@file:JvmName("PhotoDownloader2Kt")

package sk.quabevan.photoframe.frame

import java.io.FileNotFoundException
import java.io.IOException

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.blockingchannel.filter
import sk.quabevan.photoframe.blockingchannel.map
import sk.quabevan.photoframe.blockingchannel.mapFilter
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fsimpl.cache.CorruptedImageException
import sk.quabevan.photoframe.fsimpl.cache.ImageMetaFilter
import sk.quabevan.photoframe.fsimpl.cache.downscaledTo
import sk.quabevan.photoframe.fsimpl.cache.exifRotate
import sk.quabevan.photoframe.fsimpl.cache.loadBitmap
import sk.quabevan.photoframe.fsimpl.cache.tryLoadExif

/**
 * This logger is shared with the PhotoDownloader2 class, which logs through the same top-level
 * value.
 */
internal val log = LoggerFactory.getLogger(PhotoDownloader2::class.java)

internal fun BlockingChannel<IFileSystem.LocalFile>.filterExisting(): BlockingChannel<IFileSystem.LocalFile> {
    return filter { file ->
        val exists = file.localCache.exists()
        // A file can still vanish after this check; loadBitmap covers that by catching
        // FileNotFoundException.
        if (!exists) {
            log.info("File has probably been deleted either from cache, or since it was iterated, skipping: $file")
        }
        exists
    }
}

internal fun BlockingChannel<IFileSystem.LocalFile>.loadBitmap(
    screenSize: Int,
    autoSkipCorruptedImages: Boolean,
    imageMetaFilter: ImageMetaFilter
): BlockingChannel<ImageOrError> {
    // When the lambda returns null, the file is dropped from the stream instead of producing an
    // item.
    return mapFilter { file ->
        try {
            // A null result from loadBitmap makes let yield null, so the file is skipped.
            // Otherwise the bitmap is downscaled to screenSize.
            file.localCache.loadBitmap(screenSize, imageMetaFilter)?.let {
                val image = it.downscaledTo(screenSize, true)
                ImageOrError.image(file, image, null)
            }
        } catch (e: FileNotFoundException) {
            log.info("File has probably been deleted either from cache by Android, or by the user since it was iterated, skipping: ${file}", e)
            null // do not throw, skip the file and continue working
        } catch (e: IOException) {
            // Corrupted images are skipped silently only when auto-skip is on. Every other
            // IOException becomes an error item. Exceptions that are not IOExceptions are not
            // caught here.
            if (autoSkipCorruptedImages && e is CorruptedImageException) {
                log.debug("Error loading file ${file.file}: $e", e)
                null
            } else {
                log.error("Error loading file ${file.file}: $e", e)
                ImageOrError.error(file, "Error loading file ${file.file}: $e")
            }
        }
    }
}

internal fun BlockingChannel<out ImageOrError>.loadExif(): BlockingChannel<ImageOrError> {
    return map { ie ->
        when (ie) {
            is Image -> ie.withExif(ie.localFile.localCache.tryLoadExif())
            else -> ie
        }
    }
}

/**
 * This stage must follow loadExif, because it rotates using the exif that stage attached.
 */
internal fun BlockingChannel<out ImageOrError>.rotateBitmapAccordingToExif(): BlockingChannel<ImageOrError> {
    return map { ie ->
        when (ie) {
            is Image -> ie.withImage(
                image = ie.image.exifRotate(
                    exif = ie.exif
                )
            )
            else -> ie
        }
    }
}
