/*
 * Exposes the local disk through IFileSystem, treating each IFile's id as an absolute path and a
 * null IFile as the root path. Listing turns directory entries into IFile records, and reading
 * hands back the file where it already is. Querying, thumbnails, real roots and delegates are not
 * offered.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import java.io.FileNotFoundException

import org.slf4j.LoggerFactory

open class LocalFileSystem: IFileSystem {

    companion object {
        private val log = LoggerFactory.getLogger(LocalFileSystem::class.java)
    }

    private fun IFileSystem.IFile?.toFile(): File = File(this?.id ?: "/")
    private fun File.checkExists(): File {
        if (!this.exists()) {
            throw FileNotFoundException("" + this)
        }
        return this
    }

    override val realRoot: LinkedHashSet<IFileSystem.IFile>?
        get() = null
    override val delegates: List<IFileSystem>
        get() = emptyList()

    override fun supportsQuery(): Boolean = false
    override fun queryAllImages(random: Boolean): Nothing = throw UnsupportedOperationException()
    override val isRemote: Boolean = false
    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile): Boolean = false
    /**
     * Throws FileNotFoundException when the path is missing; otherwise any existing file counts as
     * readable at once.
     */
    override fun canReadImmediately(file: IFileSystem.IFile): Boolean {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        file.toFile().checkExists()
        return true
    }

    override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
        require(directory == null || directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
        // With no directory, the entries of every filesystem root are merged into one flat list.
        val files = if (directory == null) {
            val roots = File.listRoots()?.toList() ?: emptyList()
            roots
                .flatMap { it.listFiles()?.toList() ?: emptyList() }
                .also { log.info("Listing of $roots produced $it") }
        } else {
            directory
                .toFile()
                .checkExists()
                .listFiles()?.toList() ?: emptyList()
        }

        // Entries that are neither a directory nor a regular file are dropped, and directories
        // report size and lastModified as 0. absolutePath holds the parent directory's path
        // without its leading slash, so /data/pics/a.jpg gives data/pics.
        return files
            .filter { it.isDirectory || it.isFile }
            .map {
                IFileSystem.IFile(
                    id = it.absolutePath,
                    isDirectory = it.isDirectory,
                    name = it.name,
                    parent = directory,
                    size = if (it.isFile) it.length() else 0L,
                    lastModified = if (it.isFile) it.lastModified() else 0L,
                    absolutePath = it.parentFile.absolutePath.removePrefix("/")
                )
            }
    }

    /**
     * The directory argument is not used and nothing is copied: the returned LocalFile points at
     * the original path, whose existence is not checked here.
     */
    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        val local = file.toFile()
        return IFileSystem.LocalFile(file, local, false)
    }

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? {
        return null
    }

    override fun toString(): String {
        return "LocalFileSystem{}"
    }
}
