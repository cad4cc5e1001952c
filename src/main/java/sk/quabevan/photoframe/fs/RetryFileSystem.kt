/*
 * Wraps a remote IFileSystem so that list, read and getThumbnail are retried on IOException with
 * exponential backoff, and pause while the observed Wi-Fi flag is false. Other members pass
 * straight to the delegate. Each retried call registers its latest failure in OngoingOperations
 * until it returns or throws, and getOngoing exposes these.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.util.Observable

class RetryFileSystem(val delegate: IFileSystem,
                      val maxRetryCount: Int = 5,
                      val backoffIncrease: Long = 300,
                      val maxBackoff: Long = 10_000,
                      private val isWifiOn: Observable<Boolean>): IFileSystem {

    private val ongoingOps = OngoingOperations()

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(RetryFileSystem::class.java)
    }

    init {
        require(delegate.isRemote) { "No point in retrying local fs: $delegate" }
    }

    enum class Op {
        List, Read, GetThumbnail
    }

    override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
        return retry(Op.List) {
            delegate.list(directory, intermediateResults)
        }
    }

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        return retry(Op.Read) {
            delegate.read(file, directory)
        }
    }

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? {
        return retry(Op.GetThumbnail) {
            delegate.getThumbnail(file, directory)
        }
    }

    override val realRoot: LinkedHashSet<IFileSystem.IFile>?
        get() = delegate.realRoot
    override val delegates: List<IFileSystem>
        get() = listOf(delegate)

    override fun supportsQuery(): Boolean = delegate.supportsQuery()
    override fun queryAllImages(random: Boolean): IFileSystem.PagedIterator {
        return delegate.queryAllImages(random)
    }

    override val isRemote: Boolean
        get() = delegate.isRemote

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile): Boolean {
        return delegate.isThumbnailAvailableImmediately(file)
    }

    override fun canReadImmediately(file: IFileSystem.IFile): Boolean {
        return delegate.canReadImmediately(file)
    }

    /**
     * Blocks the calling thread until block succeeds or fails for good. A FileNotFoundException,
     * or reaching maxRetryCount failures, rethrows the exception. Other failures sleep, then
     * double the backoff up to maxBackoff. With the defaults 5, 300 and 10000, the sleeps are 300,
     * 600, 1200 and 2400 ms, and the fifth failure is thrown.
     */
    private fun <T> retry(op: Op, block: () -> T): T {
        var backoff = backoffIncrease
        val id = ongoingOps.newId()
        try {
            while (true) {
                // Reset each time Wi-Fi comes back, so failures from before an outage do not count
                // toward maxRetryCount afterwards.
                var attempts = 0
                while (isWifiOn.value) {
                    try {
                        return block()
                    } catch (ex: IOException) {
                        if (ex is FileNotFoundException) {
                            throw ex
                        }
                        ++attempts
                        if (attempts >= maxRetryCount) {
                            throw ex
                        }
                        ongoingOps.set(id, op, ex)
                        log.error("$op failed with $ex, backing off for $backoff ms and then retrying (retry attempt no. $attempts)", ex)
                        Thread.sleep(backoff)
                        backoff = (backoff * 2).coerceAtMost(maxBackoff)
                    }
                }
                // Wi-Fi is off: wait and check again
                backoff = backoffIncrease
                Thread.sleep(backoff)
            }
        } finally {
            // Runs on success and on every thrown exception, so getOngoing never keeps a finished
            // call.
            ongoingOps.remove(id)
        }
    }

    override fun toString(): String {
        return "RetryFileSystem(retries=$maxRetryCount;$delegate)"
    }

    fun getOngoing(): Map<Op, IOException> = ongoingOps.ongoing
}
