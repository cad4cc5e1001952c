/*
 * Downloads a fixed list of files in order through fs.read, one per next() call. It returns null
 * once the list is used up or after close().
 */
package sk.quabevan.photoframe.stream

import java.io.File

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem

class FileListIterator(
        private val fs: IFileSystem,
        private val files: List<IFileSystem.IFile>,
        private val tempDirectory: File) : IFileIterator {
    override val delegates: List<BlockingChannel<*>> = listOf()
    @Synchronized
    override fun start() {
        // Must run before next(), which dereferences iterator with !!. Calling it again restarts
        // from the first file.
        iterator = files.iterator()
    }

    private var iterator: Iterator<IFileSystem.IFile>? = null

    @Volatile
    private var closed = false

    override val isClosed get() = closed

    override fun next(): IFileSystem.LocalFile? {
        synchronized(this) {
            if (!closed) {
                if (iterator!!.hasNext()) {
                    return fs.read(iterator!!.next(), tempDirectory)
                }
            }
            return null
        }
    }

    override fun close() {
        closed = true
    }

    init {
        // Rejects the whole list at construction if any entry is not a file.
        require(files.all { it.isFile}) { "Parameter files: invalid value $files: not a file" }
    }

    override val status: List<Message> get() {
        return emptyList()
    }
}
