/*
 * Adapts a plain iterator of local files to the file-iterator contract: start must be called
 * before next, and next returns null once the iterator is closed or exhausted.
 */
package sk.quabevan.photoframe.stream

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem

class ListFileIterator(
    private val delegate: Iterator<IFileSystem.LocalFile>,
) : IFileIterator {
    override val delegates: List<BlockingChannel<*>> get() = emptyList()

    @Volatile
    override var isClosed: Boolean = false
        private set

    override val status: List<Message>
        get() = emptyList()

    @Volatile
    private var started = false

    override fun start() {
        started = true
    }

    /**
     * Synchronized so concurrent callers never interleave hasNext and next on the wrapped
     * iterator, which is not thread-safe.
     */
    @Synchronized
    override fun next(): IFileSystem.LocalFile? {
        if (!started) {
            throw IllegalStateException("Invalid state: not yet started")
        }
        if (isClosed) {
            return null
        }
        return if (delegate.hasNext()) delegate.next() else null
    }

    override fun close() {
        isClosed = true
    }
}
