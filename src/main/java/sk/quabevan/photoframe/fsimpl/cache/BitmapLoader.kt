/*
 * Contract for one image-decoding strategy returning a LoadResult, plus a logger shared by the
 * implementations and loadBitmap.
 */
package sk.quabevan.photoframe.fsimpl.cache

import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal interface BitmapLoader {

    fun load(file: File, maxsize: Int, filter: ImageMetaFilter): LoadResult

    companion object {
        @JvmStatic
        val log: Logger = LoggerFactory.getLogger(BitmapLoader::class.java)
    }

}
