/*
 * Keeps one PhotoDownloader2 alive across short gaps in UI use, and every call except destroyNow
 * checks it is on the UI thread. create closes any old instance and builds a new one from app
 * config. release pauses the instance and schedules closing after DESTROY_SECONDS, and acquire
 * within that window cancels the close and returns the same instance. isAcquired records whether a
 * caller holds the instance.
 */
package sk.quabevan.photoframe.frame

import android.os.Handler

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fsimpl.cache.CacheBitmapTransformer
import sk.quabevan.photoframe.fsimpl.cache.ImageMetaFilter
import sk.quabevan.photoframe.stream.IFileIterator
import sk.quabevan.photoframe.util.android.checkUIThread
import sk.quabevan.photoframe.util.closeQuietly

class PhotoDownloaderHolder {

    companion object {
        private val log = LoggerFactory.getLogger(PhotoDownloaderHolder::class.java)
        /**
         * postDelayed takes milliseconds, so 10 * 1000 gives a 10000 ms grace period.
         */
        private val DESTROY_SECONDS = 10L
    }

    private var current: PhotoDownloader2? = null
    var isAcquired = false
        private set
    /**
     * The no-argument Handler binds to the creating thread's looper, so cleaner runs on that
     * thread.
     */
    private val handler = Handler()
    /**
     * Clearing current makes later acquire calls fail and isInstanceStillAvailable return false.
     */
    private val cleaner = Runnable {
        current?.closeQuietly()
        current = null
        log.info("Photo Downloader closed")
    }


    /**
     * Reuses the previous instance.
     */
    internal fun acquire(): PhotoDownloader2 {
        checkUIThread()
        // This throws IllegalStateException once cleaner or destroyNow has run, so callers check
        // isInstanceStillAvailable first.
        val current = current ?: error("Invalid state: the instance is already gone")
        isAcquired = true
        handler.removeCallbacks(cleaner)
        log.info("Re-acquiring old $current")
        return current
    }

    fun isInstanceStillAvailable(): Boolean {
        checkUIThread()
        return current != null
    }

    internal fun create(
        iterator: IFileIterator,
        imageMetaFilter: ImageMetaFilter
    ): PhotoDownloader2 {
        checkUIThread()
        // A caller must release the instance before creating a new one.
        check(!isAcquired) { "Invalid state: already held" }

        // This closes the previous instance at once, even if it was waiting for the delayed
        // cleaner.
        destroyNow()

        val app = App.get()
        val maxSize = CacheBitmapTransformer.getMaxSize(app)
        val slideshowDelay = App.config.slideshowDelay
        val autoSkipCorruptedImages = App.config.isAutoSkipCorruptedImages
        val current = PhotoDownloader2(
            iterator = iterator,
            screenSize = maxSize,
            slideshowDelayMs = slideshowDelay,
            autoSkipCorruptedImages = autoSkipCorruptedImages,
            imageMetaFilter = imageMetaFilter
        )

        this.current = current
        isAcquired = true
        log.info("Created new $current")

        return current
    }

    internal fun release() {
        checkUIThread()
        val current = current ?: error("Invalid state: no current instance")
        // Pausing stops the slideshow from advancing while no caller holds it.
        current.paused.value = true
        isAcquired = false
        // Removing the callback first means repeated release calls leave only one pending cleaner
        // and restart the 10 s countdown.
        handler.removeCallbacks(cleaner)
        handler.postDelayed(cleaner, DESTROY_SECONDS * 1000)
        log.info("Destroying Photo Downloader in $DESTROY_SECONDS s")
    }

    fun destroyNow() {
        handler.removeCallbacks(cleaner)
        isAcquired = false
        current?.closeQuietly()
        current = null
        log.info("PhotoDownloaderHolder killed")
    }

    internal fun get(): PhotoDownloader2 {
        checkUIThread()
        check(isAcquired) { "Invalid state: not held" }
        // Whenever isAcquired is true, current is non-null: create and acquire set both, and
        // destroyNow clears isAcquired.
        return current!!
    }


}
