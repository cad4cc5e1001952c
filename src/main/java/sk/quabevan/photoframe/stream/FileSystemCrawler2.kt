/*
 * Walks a file system depth-first on one daemon background thread and hands each regular file, one
 * at a time, to callers of next(). The crawl is submitted in the constructor and puts files into a
 * bag bounded to one element, so the crawler waits until the consumer takes each file. When the
 * walk ends, the bag is given a block that yields null, or rethrows the failure, and next() treats
 * null as the end. close() shuts the executor down, after which next() returns null and crawl()
 * stops at its next isClosed check.
 */
package sk.quabevan.photoframe.stream

import java.io.FileNotFoundException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.util.MiscUtils

class FileSystemCrawler2(val fs: IFileSystem) : BlockingChannel<IFile> {
    override val delegates: List<BlockingChannel<*>>
        get() = emptyList()

    companion object {
        private val log = LoggerFactory.getLogger(FileSystemCrawler2::class.java)

    }

    private var noMoreFiles = false
    private val crawlStatus = AtomicReference<String?>()
    private val executor = Executors.newSingleThreadExecutor(MiscUtils.daemonFactory(FileSystemCrawler2::class.java.name))
    private val crawledFiles = FifoBag<IFile?>().asBlockingBag().bounded(1)

    val status: String?
        get() = crawlStatus.get()

    /**
     * Builds the path shown in the status. A null set gives "/", and one element gives its own
     * name. With several elements it uses the first non-null one: its name if it is a directory,
     * otherwise its parent's name, or "/" when it has no parent. An empty set throws.
     */
    private fun crawlFormat(set: Set<IFile?>?): String {
        if (set != null && set.isEmpty()) {
            throw IllegalArgumentException("Parameter set: invalid value $set: must not be empty")
        }
        if (set == null) {
            return "/"
        } else if (set.size == 1) {
            return set.first()?.absoluteFileName ?: "/"
        } else {
            val parent = set.filterNotNull().first()
            return if (parent.isDirectory) {
                parent.absoluteFileName
            } else if (parent.parent == null) {
                "/"
            } else {
                parent.parent!!.absoluteFileName
            }
        }
    }

    private fun crawl(dir: IFile?) {
        if (dir != null && !dir.isDirectory) {
            throw IllegalArgumentException("$dir is not a directory")
        }
        if (isClosed) {
            return
        }
        // A null dir means the roots: fs.realRoot is used here only for the status text, while
        // fs.list(null) does the listing.
        val crawlDir = if (dir == null) fs.realRoot else setOf(dir)
        log.debug("Crawling $crawlDir")
        crawlStatus.set("Crawling ${crawlFormat(crawlDir)}")
        val files = try {
            fs.list(dir) { /* NOOP */ }
        } catch (e: FileNotFoundException) {
            if (dir == null) {
                throw e
            } else {
                log.debug("FS has been changed in the process, dir no longer exists, skipping: $dir", e)
                emptyList()
            }
        }
        crawlStatus.set(null)
        if (isClosed) {
            return
        }
        // Files of a directory are emitted before descending into its subdirectories. Because the
        // bag holds one element, each put waits until next() has taken the previous file.
        files.filter { it.isFile }.forEach { crawledFiles.put(it) }
        files.filter { it.isDirectory }.forEach { crawl(it) }
    }

    private val isClosed: Boolean
        get() = executor.isShutdown

    override fun close() {
        executor.shutdownNow()
    }

    @Synchronized
    override fun next(): IFile? {
        if (noMoreFiles || executor.isShutdown) {
            return null
        }
        // A null from the bag marks the end, and noMoreFiles stops later calls from waiting on the
        // bag again.
        val next = crawledFiles.take()
        if (next == null) {
            noMoreFiles = true
        }
        return next
    }

    init {
        executor.submit {
            try {
                crawl(null)
                // The supplied block yields null, the same value next() treats as the end of
                // files.
                crawledFiles.rejectPut { null }
            } catch (e: Throwable) {
                // Failures after close, such as the interruption caused by shutdownNow, are
                // expected. They are only logged at debug level, and the stream simply ends.
                if (isClosed) {
                    if (e !is InterruptedException) {
                        log.debug("Iterator has been closed and thrown an exception in read(), ignoring", e)
                    }
                    crawledFiles.rejectPut { null }
                } else {
                    log.error("FileSystem Crawler failed: $e", e)
                    // The block rethrows a wrapped copy of the failure via rethrow(), instead of
                    // ending the stream normally.
                    crawledFiles.rejectPut { e.rethrow() }
                }
            }
        }
    }
}
