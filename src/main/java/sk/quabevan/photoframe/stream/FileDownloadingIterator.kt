/*
 * Downloads remote file entries one per next() call: each entry comes from a channel that
 * filesProvider creates in start(), and fs.read stores it in tempDirectory. start() must run
 * first, because next() dereferences the channel with !!. close() is not synchronized, so it can
 * run during a download; a read that fails after close() yields null instead of an exception.
 */
package sk.quabevan.photoframe.stream

import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicReference

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.blockingchannel.findDelegate
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.closeQuietly

class FileDownloadingIterator(val fs: IFileSystem, private val filesProvider: () -> BlockingChannel<IFileSystem.IFile>, private val tempDirectory: File) : IFileIterator {
    companion object {
        private val log = LoggerFactory.getLogger(FileDownloadingIterator::class.java)
    }

    override val delegates: List<BlockingChannel<*>>
        get() = listOfNotNull(files)

    private var files: BlockingChannel<IFileSystem.IFile>? = null

    @Volatile
    override var isClosed: Boolean = false
        private set

    @Synchronized
    override fun start() {
        check(files == null) {"Already started"}
        files = filesProvider()
    }

    /**
     * Set only while fs.read runs, so status can report the current download without taking the
     * lock.
     */
    private val downloadStatus = AtomicReference<String?>()

    @Synchronized
    override fun next(): IFileSystem.LocalFile? {
        if (isClosed) {
            return null
        }
        // A null from the channel means the crawl is finished and is passed straight to the
        // caller.
        val file = files!!.next()
            ?: return null
        return try {
            if (isClosed) {
                return null
            }
            log.debug("Downloading $file")
            downloadStatus.set("Downloading ${file.absoluteFileName}")
            try {
                fs.read(file, tempDirectory)
            } finally {
                downloadStatus.set(null)
            }
        } catch (e: FileNotFoundException) {
            log.info("A file has probably been deleted while we were crawling, skipping: $file", e)
            // Skips a file that vanished by recursing into the next entry. Each consecutive
            // missing file adds one stack frame.
            next()
        } catch (e: Exception) {
            if (isClosed) {
                log.debug("FS has been closed and thrown an exception in read(), ignoring", e)
                null
            } else {
                throw e
            }
        }
    }

    override val status: List<Message> get() {
        val downloadStatusMsg = downloadStatus.get()
        // Adds the crawler's own status when findDelegate locates a FileSystemCrawler2 in the
        // channel chain.
        return listOfNotNull(downloadStatusMsg, this.files?.findDelegate(FileSystemCrawler2::class)?.status)
                .map { Message(Severity.Info, it) }
    }

    override fun close() {
        isClosed = true
        files?.closeQuietly()
    }
}
