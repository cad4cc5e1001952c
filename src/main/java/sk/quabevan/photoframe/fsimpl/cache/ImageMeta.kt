/*
 * Pairs an image file with its pixel size and derives orientation and format checks from those
 * values.
 */
package sk.quabevan.photoframe.fsimpl.cache

import java.io.File
import java.io.Serializable

import sk.quabevan.photoframe.fs.isHeif
import sk.quabevan.photoframe.fs.isRawImageFile

/**
 * Objekt obsahujuci subor a jeho resolution
 */
data class ImageMeta(val file: File, val width: Int, val height: Int) : Serializable {
    /**
     * A square image, for example 100x100, counts as both portrait and landscape.
     */
    val isPortrait: Boolean get() = width <= height

    val isLandscape: Boolean get() = width >= height

    val isRawImageFile get() = this.file.isRawImageFile()

    val isHeif get() = this.file.isHeif()
}
