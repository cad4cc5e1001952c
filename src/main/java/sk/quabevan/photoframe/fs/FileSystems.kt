/*
 * Extension functions that walk an IFileSystem and build derived views of it. listAllFiles drives
 * a depth-first walk through list and collects only non-directory entries, and dump prints that
 * walk in a sorted order. chroot and mount return anonymous IFileSystem wrappers that forward
 * nearly every call to the receiver and change only what list returns for the null (root)
 * directory, so they can be stacked with each other and with other wrappers.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import java.io.IOException

/**
 * Lists all files of this filesystem, recursively traversing subdirectories. Directories
 * themselves are not included in the result.
 */
@Throws(IOException::class)
fun IFileSystem.listAllFiles(): List<IFileSystem.IFile> = ArrayList<IFileSystem.IFile>().also { result ->
    listRecursively(result, null)
}

/**
 * Depth-first walk in which a null directory means the filesystem root. Each subdirectory is
 * descended into as soon as it is met, so its files land in target before the files of its later
 * siblings.
 */
private fun IFileSystem.listRecursively(target: MutableList<IFileSystem.IFile>, directory: IFileSystem.IFile?) {
    // A no-op callback discards intermediate results, so only the complete listing of each
    // directory is used.
    this.list(directory) { _ -> }.let { files ->
        files.forEach { file ->
            if (file.isDirectory) {
                // Recursion depth grows by one frame per level of directory nesting.
                listRecursively(target, file)
            } else {
                target.add(file)
            }
        }
    }
}

fun IFileSystem.dump() {
    // Directories sort first, then names compare ignoring case, so a directory's whole subtree is
    // printed before the plain files beside it.
    val fileSystem = SortFileSystem(this, SortFileSystem.DIRS_FIRST.then(SortFileSystem.FILE_NAME_IGNORE_CASE))
    try {
        fileSystem.listAllFiles().forEach { println(it) }
    } catch (e: IOException) {
        // An IOException from any level of the walk ends the whole dump, and entries already
        // printed stay printed.
        e.printStackTrace()
    }
}

/**
 *  Creates a filesystem virtually limiting the root folder of this filesystem to given one.
 *  Only files under the given directory will be listed. Returns this filesystem if [newRoot] is null.
 */
fun IFileSystem.chroot(newRoot: IFileSystem.IFile?): IFileSystem {
    if (newRoot == null) return this
    val self = this
    return object : IFileSystem {
        override fun supportsQuery(): Boolean {
            return false
        }

        override fun queryAllImages(random: Boolean): Nothing {
            throw UnsupportedOperationException()
        }

        override fun list(
            directory: IFileSystem.IFile?,
            intermediateResults: (List<IFileSystem.IFile>) -> Unit
        ): List<IFileSystem.IFile> {
            // A root that is a plain file makes the root listing just that one file instead of a
            // directory listing.
            if (directory == null && newRoot.isFile) return listOf(newRoot)
            // A null directory is replaced by newRoot, and any other directory passes through to
            // the receiver unchanged.
            return self.list(directory ?: newRoot, intermediateResults)
        }

        override fun canReadImmediately(file: IFileSystem.IFile) = self.canReadImmediately(file)

        override fun getThumbnail(file: IFileSystem.IFile, tmpDirectory: File) =
            self.getThumbnail(file, tmpDirectory)

        override val isRemote: Boolean
            get() = self.isRemote

        override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) =
            self.isThumbnailAvailableImmediately(file)

        override fun read(file: IFileSystem.IFile, tmpDir: File) = self.read(file, tmpDir)

        override val delegates: List<IFileSystem>
            get() = listOf(self)

        override val realRoot: LinkedHashSet<IFileSystem.IFile>
            get() = LinkedHashSet(setOf(newRoot))

        override fun toString(): String = "chroot{$newRoot: $self}"
    }
}

/**
 * Exposes this filesystem under a single virtual root folder named [folder].
 */
fun IFileSystem.mount(folder: String): IFileSystem {
    // Blank or slash-containing names fail with IllegalArgumentException. For example, folder
    // "Photos" passes and yields the root entry id "mount:Photos".
    require(folder.isNotBlank()) { "folder is blank" }
    require(!folder.contains('/')) { "folder $folder contains slashes" }
    return object : IFileSystem {
        override fun list(
            directory: IFileSystem.IFile?,
            intermediateResults: (List<IFileSystem.IFile>) -> Unit
        ): List<IFileSystem.IFile> {
            // The root listing is a single synthetic entry for the folder, and intermediateResults
            // is not called for it.
            if (directory == null) {
                return listOf(
                    IFileSystem.IFile(
                        "mount:$folder",
                        true,
                        folder,
                        null, null, 0L, -1L, null
                    )
                )
            }
            // Opening that synthetic entry lists the receiver's own root, so the whole original
            // tree appears one level down.
            if (directory.id == "mount:$folder") {
                return this@mount.list(null, intermediateResults)
            }
            // Every other directory belongs to the receiver and is listed by it directly.
            return this@mount.list(directory, intermediateResults)
        }

        override val delegates: List<IFileSystem>
            get() = listOf(this@mount)

        override fun canReadImmediately(file: IFileSystem.IFile) = this@mount.canReadImmediately(file)

        override val realRoot: LinkedHashSet<IFileSystem.IFile>?
            get() = this@mount.realRoot

        override fun getThumbnail(file: IFileSystem.IFile, tmpDirectory: File) =
            this@mount.getThumbnail(file, tmpDirectory)

        override val isRemote: Boolean
            get() = this@mount.isRemote

        override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) =
            this@mount.isThumbnailAvailableImmediately(file)

        override fun supportsQuery() = this@mount.supportsQuery()

        override fun queryAllImages(random: Boolean) =
            this@mount.queryAllImages(random)

        override fun read(file: IFileSystem.IFile, tmpDir: File) = this@mount.read(file, tmpDir)

        override fun toString(): String = "mount{${this@mount} to $folder}"

    }
}
