/*
 * Decodes raw and HEIF files through native decoders. It then builds an ImageMeta from the decoded
 * bitmap size and passes it to the filter, mapping the outcome to a LoadResult.
 */
package sk.quabevan.photoframe.fsimpl.cache

import android.graphics.Bitmap
import android.os.Build

import com.tssystems.Libraw

import java.io.File

import jp.yohhoy.heifreader.HeifReader

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.isHeif
import sk.quabevan.photoframe.fs.isRawImageFile

/**
 * Loader ktory dokaze otvorit Raw a Heif obrazky
 */
internal object NativeLibsBitmapLoader : BitmapLoader {
    override fun load(file: File, maxsize: Int, filter: ImageMetaFilter): LoadResult {
        System.gc()
        // Raw is checked before HEIF. Any other file gets no decoder and ends as CantLoad.
        val loader = when {
            file.isRawImageFile()  -> ::loadRaw
            file.isHeif()          -> ::loadHeif
            else                   -> null
        }
        val bitmap = loader?.invoke(file) ?: return LoadResult.CantLoad
        if (!filter.accept(ImageMeta(file, bitmap.width, bitmap.height))) {
            return LoadResult.FilteredOut
        }
        return LoadResult.Success(bitmap)
    }

    private fun loadHeif(file: File): Bitmap {
        // Throws IllegalStateException when App.maybeUseHeifReader() returns false, so HeifReader
        // is never reached in that case.
        check(App.maybeUseHeifReader()) {
            "This function can be called on Android Lollipop..Android9 only but was called on " +
                    "${Build.VERSION.SDK_INT}. Maybe HeifReader failed to initialize?"
        }

        return HeifReader.decodeFile(file.absolutePath)
    }

    private fun loadRaw(file: File): Bitmap = Libraw.decodeAsBitmap(file.absolutePath, true)
}
