/*
 * Holds one recently shown photo: its file, its local-file entry and optional EXIF data.
 */
package sk.quabevan.photoframe.frame

import android.support.media.ExifInterface
import java.io.File
import sk.quabevan.photoframe.fs.IFileSystem

data class RecentPhoto(
        val file: File,
        val localFile: IFileSystem.LocalFile,
        val exif: ExifInterface?)
