/*
 * Decides which image files count, by extension, using three flags that turn on the basic, raw and
 * HEIF extension groups. Callers can get the combined extension set or test a name, an extension,
 * a java.io.File or an IFileSystem.IFile. The file overloads also require the entry to be a
 * regular file.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import java.io.Serializable

data class ImageTypeSet(val basics: Boolean, val raws: Boolean, val heif: Boolean): Serializable {

    companion object {
        private val IMAGES = setOf("png", "gif", "bmp", "jpg", "jpeg", "webp")
        private val RAWS = setOf("crw", "cr2", "nef", "raf", "dng", "mos", "kdc", "dcr")
        private val HEIFS = setOf("heif", "heic")
        private val IMAGES_AND_RAWS = (IMAGES + RAWS).toSet()
        val BASIC = ImageTypeSet(true, false, false)
        val RAW = ImageTypeSet(false, true, false)
        val HEIF = ImageTypeSet(false, false, true)
    }

    /**
     * Basics-only and basics-plus-raws return a shared precomputed set. Any other combination
     * builds a fresh set in basic, raw, HEIF order, so all flags false yields an empty set.
     */
    fun getFileExtensions(): Set<String> {
        return when {
            basics && !raws && !heif -> IMAGES
            basics && raws && !heif -> IMAGES_AND_RAWS
            else -> {
                val result = LinkedHashSet<String>()
                if (basics) {
                    result.addAll(IMAGES)
                }
                if (raws) {
                    result.addAll(RAWS)
                }
                if (heif) {
                    result.addAll(HEIFS)
                }
                result
            }
        }
    }

    /**
     * A name without a dot gives an empty extension, which matches no group.
     */
    fun accepts(fileName: String): Boolean = acceptsExtension(fileName.substringAfterLast('.', ""))

    fun acceptsExtension(extension: String): Boolean {
        val extensionLower = extension.toLowerCase()
        if (basics && IMAGES.contains(extensionLower)) {
            return true
        }
        if (raws && RAWS.contains(extensionLower)) {
            return true
        }
        if (heif && HEIFS.contains(extensionLower)) {
            return true
        }
        return false
    }

    fun accepts(file: File): Boolean = file.isFile && accepts(file.name)

    fun accepts(file: IFileSystem.IFile): Boolean = file.isFile && acceptsExtension(file.extension)

}
