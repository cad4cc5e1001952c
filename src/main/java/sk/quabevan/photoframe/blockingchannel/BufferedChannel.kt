/*
 * Decouples a producer channel from its consumer: a single daemon thread pulls items from the
 * delegate into a blocking bag, and next() takes them from that bag. The end of the delegate, or a
 * failure while polling, is passed to the bag through rejectPut, with a lambda that yields null or
 * rethrows the wrapped error. Closing happens only once: it closes the delegate, stops the worker
 * and gives any items still buffered to the closer on a separate thread.
 */
package sk.quabevan.photoframe.blockingchannel

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.timing
import sk.quabevan.photoframe.stream.BlockingBag
import sk.quabevan.photoframe.util.MiscUtils
import sk.quabevan.photoframe.util.closeQuietly

class BufferedChannel<E : Any?>(
        val delegate: BlockingChannel<out E>,
        internal val bag: BlockingBag<E>,
        private val closer: (E) -> Unit
) : BlockingChannel<E> {

    companion object {
        internal val log = LoggerFactory.getLogger(BufferedChannel::class.java)

        /**
         * Takes items until take() returns null or throws; a failure is logged and ends the
         * sequence instead of propagating.
         */
        internal fun <E : Any?> drainIgnoringExceptions(bag: BlockingBag<E>): Sequence<E> = generateSequence {
            try {
                bag.take()
            } catch (e: Throwable) {
                log.info("Polling bag failed: $e", e)
                null
            }
        }
    }

    /**
     * A single worker thread, so pollDelegateInBackground reads the delegate sequentially.
     */
    private val executor: ExecutorService =
            Executors.newSingleThreadExecutor(MiscUtils.daemonFactory(BufferedChannel::class.java.name))
    /**
     * Set only by close(); both next() and the polling loop check it.
     */
    private val closed = AtomicBoolean()

    init {
        executor.submit {
            try {
                pollDelegateInBackground()
            } catch (e: Throwable) {
                // An IOException is wrapped in another IOException, which matches what next()
                // declares; any other error becomes a RuntimeException.
                bag.rejectPut { throw if (e is IOException) IOException(e) else RuntimeException(e) }
            }
        }
    }

    override val delegates: List<BlockingChannel<*>>
        get() = listOf(delegate)

    @Throws(IOException::class, InterruptedException::class)
    override fun next(): E? {
        // After close, returns null without touching the bag, whose remaining items go to the
        // drain thread.
        return if (closed.get()) {
            null
        } else {
            bag.take()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun pollDelegateInBackground() {
        while (!closed.get()) {
            // the delegate signals its end with null; no further items will be put
            val item = delegate.next()
            if (item == null) {
                // Reports the end to the bag; the lambda yields null, the same value next() gives
                // at the end.
                bag.rejectPut { null as E }
                return
            }
            try {
                bag.put(item)
            } catch (e: Throwable) {
                // An item that could not be put would otherwise be left unclosed, so the closer
                // gets it before the error reaches the handler in init.
                closeUnofferedItem(item)
                throw e
            }
        }
    }

    /**
     * Closer failures are logged and swallowed so that draining or error handling can go on.
     */
    internal fun closeUnofferedItem(item: E) {
        try {
            closer(item)
        } catch (e: Throwable) {
            log.warn("Closer failed to close $item", e)
        }
    }

    override fun close() {
        // compareAndSet means that only the first call to close runs the shutdown; later calls do
        // nothing.
        if (closed.compareAndSet(false, true)) {
            delegate.closeQuietly()
            bag.rejectPut { null as E }
            // shutdownNow interrupts the worker, which may be blocked in delegate.next() or
            // bag.put().
            executor.shutdownNow()
            // Draining runs on a new thread, so close() returns without waiting for the bag.
            thread {
                log.timing("Drain&close buffered items") {
                    try {
                        // count() forces the lazy sequence, so every drained item reaches the
                        // closer.
                        drainIgnoringExceptions(bag)
                                .onEach { closeUnofferedItem(it) }
                                .count().let { log.info("Drain&close: $it closed") }
                    } catch (e: Throwable) {
                        log.error("Failed to drain&close items: $e", e)
                    }
                }
            }
        }
    }

    override fun toString(): String {
        return "BufferedChannel(delegate=$delegate, bag=$bag)"
    }
}
