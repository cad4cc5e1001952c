/*
 * Wraps another IFileIterator so that iteration aborts once the observed connected-and-unmetered
 * flag turns false. The constructor registers an observer. A false value sets a volatile stop flag
 * and closes the delegate, and the next call to next() then throws ThrowOnStopIteratorException
 * instead of returning a file. close() unregisters the observer and quietly closes the delegate,
 * so the same cleanup runs on a normal close and on a stop.
 */
package sk.quabevan.photoframe.stream

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.Observable
import sk.quabevan.photoframe.util.Observer
import sk.quabevan.photoframe.util.closeQuietly

/**
 * An IFileIterator that throws a ThrowOnStopIteratorException when the WiFi turns off.
 */
class ThrowOnStopIterator(private val delegate: IFileIterator, private val connectedAndUnmetered: Observable<Boolean>) : IFileIterator {
    private val wifiOnObserver = object : Observer<Boolean> {
        override fun onChanged(newValue: Boolean) {
            if (!newValue) {
                // disconnected
                log.info("WiFi is down, stopping $delegate")
                stop()
            }
        }
    }

    override val delegates: List<BlockingChannel<*>>
        get() = listOf(delegate)

    init {
        connectedAndUnmetered.listeners.add(wifiOnObserver)
    }

    /**
     * Volatile so that a value written from the observer callback is seen by whichever thread
     * calls next().
     */
    @Volatile
    private var isStopped: Boolean = false
    override fun start() {
        delegate.start()
    }

    fun stop() {
        isStopped = true
        close() // closes the delegate inside
        log.debug("Delegate closed")
    }

    override fun next(): IFileSystem.LocalFile? {
        val file = delegate.next()
        // The flag is checked after the delegate returns. A next() call that was blocked in the
        // delegate when it got closed therefore throws rather than passing on whatever the closed
        // delegate yields.
        if (isStopped) {
            log.warn("WiFi is down, throwing ${ThrowOnStopIteratorException::class.java}")
            throw ThrowOnStopIteratorException("Stopped")
        }
        return file
    }

    override val status: List<Message>
        get() = delegate.status

    override val isClosed: Boolean
        get() = delegate.isClosed

    override fun close() {
        connectedAndUnmetered.listeners.remove(wifiOnObserver)
        delegate.closeQuietly()
    }

    override fun toString(): String = "ThrowOnStopIterator($delegate)"

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(ThrowOnStopIterator::class.java)
    }
}
