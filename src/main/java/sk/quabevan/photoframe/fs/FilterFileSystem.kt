/*
 * Base wrapper that hides files rejected by a subclass's accepts predicate from a delegate
 * filesystem, with an extension-based subclass. Listings, intermediate listing batches and query
 * pages all pass through filter. Reading a rejected file throws FileNotFoundException, while
 * thumbnail calls treat it as having no thumbnail. Everything else is forwarded to the delegate
 * unchanged.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import java.io.FileNotFoundException
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile

/**
 * Built-in [IFileSystem] wrapper filtering files and folders.
 */
abstract class FilterFileSystem protected constructor(protected val delegate: IFileSystem) : IFileSystem {

    final override val delegates: List<IFileSystem>
        get() = listOf(delegate)

    /**
     * Each intermediate batch reaches the callback already filtered, so rejected entries never
     * surface, even before the final list arrives.
     */
    override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> =
        filter(delegate.list(directory) { intermediate ->
            intermediateResults(filter(intermediate))
        })

    /**
     * Keeps accepted entries in their original order, and subclasses may override it.
     */
    protected open fun filter(list: List<IFile>): List<IFile> = list.filter(::accepts)

    override fun read(file: IFile, tmpDir: File): LocalFile {
        checkFileExists(file)
        return delegate.read(file, tmpDir)
    }

    override fun canReadImmediately(file: IFile): Boolean {
        checkFileExists(file)
        return delegate.canReadImmediately(file)
    }

    protected open fun checkFileExists(file: IFile) {
        if (!accepts(file)) {
            throw FileNotFoundException("$file")
        }
    }

    override val isRemote: Boolean
        get() = delegate.isRemote

    override val realRoot: LinkedHashSet<IFile>?
        get() = delegate.realRoot

    override fun supportsQuery() = delegate.supportsQuery()

    override fun queryAllImages(random: Boolean): IFileSystem.PagedIterator {
        val it = delegate.queryAllImages(random)
        return object : IFileSystem.PagedIterator {
            override fun close() {
                it.close()
            }

            // A filtered page can hold fewer than pageSize entries, or none at all, while null
            // still marks the end.
            override fun next(pageSize: Int): List<IFileSystem.IFile>? =
                it.next(pageSize)?.let { files ->
                    filter(files)
                }
        }
    }

    override fun isThumbnailAvailableImmediately(file: IFile): Boolean {
        // A rejected file reports an immediately available thumbnail, and getThumbnail returns
        // null for it, so the delegate is never asked.
        return if (accepts(file)) delegate.isThumbnailAvailableImmediately(file) else true
    }

    override fun getThumbnail(file: IFile, tmpDirectory: File): LocalFile? = if (accepts(file)) {
        delegate.getThumbnail(file, tmpDirectory)
    } else {
        null
    }

    protected abstract fun accepts(file: IFile): Boolean

    /**
     * Filters files by extensions.
     */
    open class ExtFilterFileSystem(
        delegate: IFileSystem,
        private val allowedExtensions: Set<String>,
    ) : FilterFileSystem(delegate) {

        override fun accepts(file: IFile): Boolean {
            // Directories always pass, so listings can still descend into them. The extension is
            // lowercased before lookup, so "JPG" matches an entry "jpg" but never an entry "JPG".
            return file.isDirectory || file.extension.lowercase() in allowedExtensions
        }

        override fun toString(): String = "ExtFilterFS{$allowedExtensions:$delegate}"
    }

    /**
     * Filters files by image set.
     */
    class ImageFilterFileSystem(
        delegate: IFileSystem,
        val acceptedImageSet: ImageTypeSet
    ) : ExtFilterFileSystem(
        delegate,
        acceptedImageSet.getFileExtensions()
    ) {

        override fun toString(): String {
            return "ImageFilterFS{$delegate, acceptedImageSet=$acceptedImageSet}"
        }
    }
}
