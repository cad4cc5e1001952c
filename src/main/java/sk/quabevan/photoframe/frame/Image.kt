/*
 * An immutable loaded photo holding a decoded bitmap and optional EXIF. withExif and withImage
 * return copies that share the same local file, and toString puts the dimensions first, for
 * example {1920x1080}.
 */
package sk.quabevan.photoframe.frame

import android.graphics.Bitmap
import android.support.media.ExifInterface

import sk.quabevan.photoframe.fs.IFileSystem

class Image(localFile: IFileSystem.LocalFile, val image: Bitmap, val exif: ExifInterface?) : ImageOrError(localFile) {
    override fun toString(): String {
        return "{${image.width}x${image.height}}${super.toString()}"
    }

    fun withExif(exif: ExifInterface?): Image {
        return Image(localFile, image, exif)
    }

    fun withImage(image: Bitmap): Image {
        return Image(localFile, image, exif)
    }
}
