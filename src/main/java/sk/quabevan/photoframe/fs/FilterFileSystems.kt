/*
 * Extension functions that stack FilterFileSystem wrappers onto a filesystem, plus helpers that
 * test single files against an ImageTypeSet.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.util.globToPattern

fun IFileSystem.noHidden(): IFileSystem = object : FilterFileSystem(this) {
    // A hidden directory is rejected too, so nothing beneath it is listed.
    override fun accepts(file: IFile): Boolean = !file.isHidden()

    override fun toString(): String = "NoHidden{$delegate}"
}

fun IFileSystem.filterOut(dirmasks: Set<String>): IFileSystem {
    // With no masks, no wrapper is built and the receiver is returned as is.
    if (dirmasks.isEmpty()) return this
    return object : FilterFileSystem(this) {
        /**
         * Each glob is compiled once, when the wrapper is built.
         */
        private val reject: List<Regex> = dirmasks.map { mask -> mask.globToPattern(true) }

        override fun accepts(file: IFile): Boolean =
            !file.isDirectory || !reject.any { pattern -> pattern.matches(file.name) }

        override fun toString(): String {
            return "FilterOut[$dirmasks]{$delegate}"
        }
    }
}

fun IFileSystem.imagesOnly(acceptedImageSet: ImageTypeSet): IFileSystem =
    FilterFileSystem.ImageFilterFileSystem(this, acceptedImageSet)

fun IFile.isImageFile(acceptedImageSet: ImageTypeSet) = acceptedImageSet.accepts(this)
fun File.isRawImageFile(): Boolean = ImageTypeSet.RAW.accepts(this)
fun File.isHeif(): Boolean = ImageTypeSet.HEIF.accepts(this)
