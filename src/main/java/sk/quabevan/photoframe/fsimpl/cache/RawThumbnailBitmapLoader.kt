package sk.quabevan.photoframe.fsimpl.cache

import com.tssystems.Libraw

import java.io.File

import sk.quabevan.photoframe.fs.isRawImageFile

/**
 * BitmapLoader ktory nacita miniaturu z raw suboru
 */
internal object RawThumbnailBitmapLoader : BitmapLoader {
    override fun load(file: File, maxsize: Int, filter: ImageMetaFilter): LoadResult {
        if (!file.isRawImageFile()) {
            return LoadResult.CantLoad
        }

        System.gc()

        // Only the thumbnail embedded in the raw file is decoded, never the raw sensor data.
        val thumbnail = Libraw.getThumbnail(file.absolutePath)

        // Je na z mensie ako je krajne rozumna velkost miniatury, pre istotu sa nemam o co opriet
        if (thumbnail == null || thumbnail.size < 128) {
            return LoadResult.CantLoad
        }

        BitmapLoader.log.debug("Loading thumbnail from $file")
        // The thumbnail bytes go to the Android decoder along with maxsize and filter.
        return thumbnail.loadBitmapViaAndroid(file, maxsize, filter)
    }
}
