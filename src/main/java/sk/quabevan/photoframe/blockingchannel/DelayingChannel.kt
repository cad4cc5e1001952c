/*
 * Spaces items out so that each next() call takes at least delayMs, and time spent waiting on the
 * delegate counts toward the delay; the first item may skip the delay. Closing counts down a
 * latch, which cuts a pending wait short and makes next() return null.
 */
package sk.quabevan.photoframe.blockingchannel

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import sk.quabevan.photoframe.util.closeQuietly

internal class DelayingChannel<E : Any?>(
        private val delegate: BlockingChannel<E>,
        val delayMs: Long,
        val firstItemQuick: Boolean
) : BlockingChannel<E> {

    init {
        require(delayMs > 0) { "delay must be 1 or greater: $delayMs" }
    }

    private var isFirstItem = true
    private val latch = CountDownLatch(1)

    override val delegates: List<BlockingChannel<*>>
        get() = listOf(delegate)

    override fun close() {
        delegate.closeQuietly()
        latch.countDown()
    }

    /**
     * Synchronized so that concurrent callers cannot both take the first-item shortcut.
     */
    @Synchronized
    @Throws(IOException::class, InterruptedException::class)
    override fun next(): E? {
        val before = System.currentTimeMillis()
        val next = delegate.next() ?: return null
        val after = System.currentTimeMillis()
        val sleepMs: Long = if (isFirstItem && firstItemQuick) {
            0
        } else {
            // Example: delayMs 500 and the delegate took 200 ms, so the sleep is 300 ms; a
            // delegate slower than 500 ms gives 0.
            delayMs - (after - before).coerceAtMost(delayMs)
        }
        isFirstItem = false
        // closing the channel releases the latch and ends the wait early
        if (sleepMs > 0) {
            if (latch.await(sleepMs, TimeUnit.MILLISECONDS)) {
                // The item already taken from the delegate is dropped when close interrupts the
                // wait.
                return null
            }
        }
        isFirstItem = false
        return next
    }
}
