/*
 * The sealed result of trying to load a local file: either an Image or an Error, and itself a
 * downloader state. It keeps the local file so that either outcome can remove a temporary copy
 * through deleteLocalFileIfNecessary.
 */
package sk.quabevan.photoframe.frame

import android.graphics.Bitmap
import android.support.media.ExifInterface

import sk.quabevan.photoframe.fs.IFileSystem

sealed class ImageOrError(val localFile: IFileSystem.LocalFile) : PhotoDownloaderState() {
    override fun toString(): String {
        return "$localFile"
    }

    fun deleteLocalFileIfNecessary() {
        localFile.deleteIfTemporary()
    }

    companion object {
        fun image(localFile: IFileSystem.LocalFile, image: Bitmap, exif: ExifInterface?): Image {
            return Image(localFile, image, exif)
        }

        fun error(localFile: IFileSystem.LocalFile, error: String): Error {
            return Error(localFile, error)
        }
    }
}
