/*
 * Streams every image from a filesystem query as a blocking channel, one file per next call,
 * pulling results page by page. The constructor rejects filesystems without query support and
 * opens the paged query at once. Close stops further results and releases that query.
 */
package sk.quabevan.photoframe.stream

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.closeQuietly

class QueryFSChannel(val fs: IFileSystem, val randomOrder: Boolean) : BlockingChannel<IFileSystem.IFile> {
    override val delegates: List<BlockingChannel<*>> get() = emptyList()

    @Volatile
    private var isClosed = false
    private val iterator: IFileSystem.PagedIterator
    private val seq: Iterator<IFileSystem.IFile>

    init {
        require(fs.supportsQuery()) { "$fs doesn't support query" }
        iterator = fs.queryAllImages(randomOrder)
        seq = iterator.let {
            // Lazy: the first page asks for 20 items and later pages for 100, until the paged
            // iterator returns null.
            sequence {
                var list = it.next(20)
                while (null != list) {
                    yieldAll(list)
                    list = it.next(100)
                }
            }
        }.iterator()
    }

    override fun close() {
        isClosed = true
        iterator.closeQuietly()
    }

    @Synchronized
    override fun next(): IFileSystem.IFile? {
        if (isClosed || !seq.hasNext()) {
            return null
        }
        return seq.next()
    }
}
