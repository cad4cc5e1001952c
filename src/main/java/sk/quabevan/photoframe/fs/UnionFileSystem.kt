/*
 * Presents several file systems that agree on isRemote as one file system. A root listing,
 * requested with a null directory, concatenates every delegate's roots in delegate order. Per-file
 * calls try the delegates in order and return the first success, and a FileNotFoundException only
 * moves the search on to the next delegate. Queries are not supported, and the factory of returns
 * the input itself when it holds zero or one file system.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import java.io.FileNotFoundException
import sk.quabevan.aedict.util.toLinkedSet
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile

class UnionFileSystem private constructor(override val delegates: List<IFileSystem>) : IFileSystem {
    override val isRemote: Boolean

    init {
        require(delegates.isNotEmpty()) { "Parameter delegates: invalid value $delegates: must not be empty" }
        // any equals all only when every flag is true or every flag is false, so a mix of remote
        // and local delegates is rejected.
        require(delegates.any { it.isRemote } == delegates.all { it.isRemote }) { "Parameter delegates: invalid value $delegates: different values of isRemote(): ${delegates.map { it.isRemote }}"}
        isRemote = delegates[0].isRemote
    }

    override fun isThumbnailAvailableImmediately(file: IFile): Boolean {
        return delegates.any { it.isThumbnailAvailableImmediately(file) }
    }

    override fun getThumbnail(file: IFile, directory: File): LocalFile? {
        for (delegate in delegates) {
            if (delegate.isThumbnailAvailableImmediately(file)) {
                // A delegate is consulted only if it reports its thumbnail is immediately
                // available, and a null from it moves on to the next delegate.
                return delegate.getThumbnail(file, directory) ?: continue
            }
        }
        return null
    }

    override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
        return if (directory == null) {
            val result = ArrayList<IFile>()
            for (delegate in delegates) {
                result.addAll(delegate.list(directory) { partial ->
                    val union = ArrayList(result).apply { addAll(partial) }
                    intermediateResults(union)
                })
            }
            result
        } else {
            var result: FileNotFoundException? = null
            for (delegate in delegates) {
                try {
                    // Exceptions other than FileNotFoundException propagate immediately instead of
                    // trying the next delegate.
                    return delegate.list(directory, intermediateResults)
                } catch (e: FileNotFoundException) {
                    result = e
                }
            }
            throw FileNotFoundException("$directory not found in $delegates").apply { initCause(result!!) }
        }
    }

    override val realRoot: LinkedHashSet<IFile>?
        get() {
            // toLinkedSet drops duplicate roots and keeps their first-seen order; an empty union
            // becomes null.
            return delegates.mapNotNull { it.realRoot }.flatten().toLinkedSet().ifEmpty { null }
        }

    override fun canReadImmediately(file: IFile): Boolean {
        var result: FileNotFoundException? = null
        for (delegate in delegates) {
            try {
                if (delegate.canReadImmediately(file)) {
                    return true
                }
            } catch (e: FileNotFoundException) {
                result = e
            }
        }
        // If any delegate threw, the last such exception is thrown instead of returning false,
        // even when other delegates answered false.
        if (result != null) {
            throw result
        }
        return false
    }

    override fun read(file: IFile, directory: File): LocalFile {
        var result: FileNotFoundException? = null
        for (delegate in delegates) {
            try {
                return delegate.read(file, directory)
            } catch (e: FileNotFoundException) {
                result = e
            }
        }
        // init guarantees at least one delegate, so reaching this line means each delegate threw
        // and result holds the last exception.
        throw result!!
    }

    override fun queryAllImages(random: Boolean): Nothing {
        throw UnsupportedOperationException()
    }

    override fun supportsQuery(): Boolean {
        return false
    }

    override fun toString(): String {
        return "UnionFileSystem{$delegates}"
    }

    companion object {
        @JvmStatic
        fun of(fileSystems: List<IFileSystem>): IFileSystem {
            return when (fileSystems.size) {
                0 -> IFileSystem.EMPTY
                1 -> fileSystems[0]
                else -> UnionFileSystem(fileSystems)
            }
        }
    }
}
