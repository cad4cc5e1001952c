/*
 * Feeds a slideshow from a background thread. Files from the iterator flow through a
 * blocking-channel pipeline that drops missing files, loads and downscales bitmaps, and applies
 * EXIF rotation. The pipeline then buffers one item ahead, waits the slideshow delay and is gated
 * by paused. One daemon thread pulls each item and publishes it to state. Once the next value is
 * published, the thread deletes the previous image's local file. close stops the channel and
 * interrupts that thread.
 */
package sk.quabevan.photoframe.frame

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.blockingchannel.buffered
import sk.quabevan.photoframe.blockingchannel.delay
import sk.quabevan.photoframe.blockingchannel.pausable
import sk.quabevan.photoframe.fsimpl.cache.ImageMetaFilter
import sk.quabevan.photoframe.stream.IFileIterator
import sk.quabevan.photoframe.stream.Message
import sk.quabevan.photoframe.stream.Severity
import sk.quabevan.photoframe.stream.findMostSevere
import sk.quabevan.photoframe.util.MiscUtils
import sk.quabevan.photoframe.util.Observable
import sk.quabevan.photoframe.util.closeQuietly

class PhotoDownloader2(
    val iterator: IFileIterator,
    screenSize: Int,
    val slideshowDelayMs: Long,
    val autoSkipCorruptedImages: Boolean, val imageMetaFilter: ImageMetaFilter)
    : Closeable {

    /**
     * This starts as PleaseWait and then holds each image or error in turn. It ends as
     * NoMoreImages, or as TerminalError on an unexpected failure.
     */
    val state = Observable<PhotoDownloaderState>(PleaseWait)
    val paused = Observable<Boolean>(true)

    /**
     * paused is read here while construction is still running, so it must stay declared above this
     * property or it would still be null. Loading EXIF must come before rotation, which reads it.
     */
    @Suppress("LeakingThis")
    private val channel: BlockingChannel<ImageOrError> = iterator
        .filterExisting()
        .loadBitmap(screenSize, autoSkipCorruptedImages, imageMetaFilter)
        .loadExif()
        .rotateBitmapAccordingToExif()
        .buffered(1, { it.deleteLocalFileIfNecessary() })
        .delay(slideshowDelayMs, true)
        .pausable(paused)

    /**
     * A single thread keeps images published in pipeline order. As a daemon thread, it does not
     * keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor(MiscUtils.daemonFactory(PhotoDownloader2::class.java.name))
    /**
     * This flag guards close; isClosed() checks the executor instead.
     */
    private val isClosed = AtomicBoolean()

    init {
        executor.submit {
            // This holds the image that was last published, so its file is deleted only after
            // state has moved on.
            var prev: ImageOrError? = null
            try {
                while (true) {
                    val current = channel.next()
                    // A null from the channel means the iterator is exhausted. The loop publishes
                    // NoMoreImages and then exits.
                    if (current == null) {
                        state.value = NoMoreImages
                    } else {
                        state.value = current
                    }
                    if (prev is Image) prev.deleteLocalFileIfNecessary()
                    if (current == null) {
                        return@submit
                    }
                    prev = current
                }
            } catch (e: Throwable) {
                // close calls shutdownNow, which interrupts the worker, so an exception after
                // shutdown is expected and does not become TerminalError.
                if (executor.isShutdown) {
                    log.debug("Downloader terminated with exception, this is OK: $e", e)
                } else {
                    log.error("Downloader failed: $e", e)
                    state.value = TerminalError("Fatal error: $e")
                }
            }
        }
    }

    val status: Message?
        get() = if (isClosed())
            Message(Severity.Info, "Closed")
        else
            iterator.status.findMostSevere()

    private fun isClosed() = executor.isShutdown

    override fun close() {
        // Only the first call does the shutdown work; later calls do nothing.
        if (isClosed.compareAndSet(false, true)) {
            channel.closeQuietly()
            executor.shutdownNow()
            log.info("Closed PhotoDownloader $this")
        }
    }

    override fun toString(): String {
        return "PhotoDownloader2(iterator=$iterator, autoSkipCorruptedImages=$autoSkipCorruptedImages, imageMetaFilter=$imageMetaFilter)"
    }


}
