/*
 * Exposes local device storage by forwarding nearly every call to a wrapped LocalFileSystem,
 * reporting it as the only delegate. Two calls behave differently. Listing with a null directory
 * is rooted at the Android external storage directory, and every listing goes through a fresh
 * LocalFileSystem instance rather than the wrapped one. Image queries run on the delegate, but
 * their result is dropped and an empty iterator is returned.
 */
package sk.quabevan.photoframe.fsimpl.local

import android.os.Environment
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.LocalFileSystem
import org.slf4j.LoggerFactory
import java.io.FileNotFoundException

class AndroidLocalFS(private val delegate: LocalFileSystem = LocalFileSystem()) :
    IFileSystem {
    companion object {
        private val log = LoggerFactory.getLogger(AndroidLocalFS::class.java)
    }

    override val realRoot: LinkedHashSet<IFileSystem.IFile>? get() {
        return delegate.realRoot
    }



    @Throws(FileNotFoundException::class)
    override fun canReadImmediately(file: IFileSystem.IFile): Boolean {
        return delegate.canReadImmediately(file)
    }

    override fun getThumbnail(
        file: IFileSystem.IFile,
        directory: java.io.File
    ): IFileSystem.LocalFile? {
        return delegate.getThumbnail(file, directory)
    }

    override val isRemote: Boolean get() {
        return delegate.isRemote
    }

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile): Boolean {
        return delegate.isThumbnailAvailableImmediately(file)
    }

    /**
     * The delegate's query still runs for its effects, but callers always receive
     * PagedIterator.EMPTY whatever random is.
     */
    override fun queryAllImages(random: Boolean): IFileSystem.PagedIterator {
        delegate.queryAllImages(random)
        return IFileSystem.PagedIterator.EMPTY
    }

    override fun read(file: IFileSystem.IFile, directory: java.io.File): IFileSystem.LocalFile {
        return delegate.read(file, directory)
    }

    override fun supportsQuery(): Boolean {
        return delegate.supportsQuery()
    }


    //file == null == root volume
    @Throws(FileNotFoundException::class)
    override fun list(
        directory: IFileSystem.IFile?,
        intermediateResults: (List<IFileSystem.IFile>) -> Unit
    ): List<IFileSystem.IFile> {
        // A null directory stands for the root volume. It is replaced by a synthetic directory
        // entry named "internal" whose id is the absolute external storage path, so the listed
        // children hang under that entry.
        if (directory == null) { //root
            //return internal storage
            val path = Environment.getExternalStorageDirectory().absolutePath
            val root = IFileSystem.IFile(path, true, "internal", null, null, 0, 0, null)
            val ret = LocalFileSystem().list(root, intermediateResults)
            log.debug("Browsing ${path} returned $ret")
            return ret
        } else {
            // Non-null directories are passed through unchanged, so their ids must be paths that
            // LocalFileSystem understands.
            return LocalFileSystem().list(directory, intermediateResults)
        }
    }

    override val delegates: List<IFileSystem> get() {
        return listOf(delegate)
    }

    override fun toString(): String {
        return "AndroidLocalFS{}"
    }
}
