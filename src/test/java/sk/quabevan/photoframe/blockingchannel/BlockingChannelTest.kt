/*
 * Checks the blocking channel combinators on a small in-memory channel: FifoBag and its blocking
 * view, filter, map, buffered and drain, delay and pausable. A channel hands out items through
 * next() and signals its end with null. nextInBackground runs next() on another thread, so a test
 * can see whether the call blocks by polling the queue with a timeout.
 */
package sk.quabevan.photoframe.blockingchannel

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import sk.quabevan.photoframe.stream.FifoBag
import sk.quabevan.photoframe.stream.asBlockingBag
import sk.quabevan.photoframe.util.Observable

class BlockingChannelTest {
    /** Hands out the items, then null. */
    private fun <E> channelOf(vararg items: E): BlockingChannel<E> = object : BlockingChannel<E> {
        private val iterator = items.iterator()
        override val delegates: List<BlockingChannel<*>> get() = emptyList()
        // Synchronized so that calls to next() from several threads never advance the iterator at
        // the same time.
        @Synchronized override fun next(): E? = if (iterator.hasNext()) iterator.next() else null
        override fun close() {}
    }

    /** Runs next() on another thread; its result (or "end" for null) arrives in the returned queue. */
    private fun BlockingChannel<*>.nextInBackground() = LinkedBlockingQueue<Any>().also { q -> thread { q.put(next() ?: "end") } }

    @Test
    fun fifoBagIsPolledInInsertionOrderAndEndsWithWhatRejectPutSupplies() {
        val bag = FifoBag<String?>()
        bag.put("a")
        bag.put("b")
        assertEquals("a", bag.poll())
        val blocking = bag.asBlockingBag()
        blocking.put("c")
        // rejectPut closes the bag to further puts and queues what its supplier gives, here a
        // final null after "c".
        blocking.rejectPut { null }
        // Takes come in insertion order: "b" left from before, then "c", then the closing null.
        assertEquals(listOf("b", "c", null), List(3) { blocking.take() })
        assertTrue(bag.isEmpty())
        // Once rejectPut has been called, any put throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { blocking.put("d") }
    }

    @Test
    fun bufferedFilteredMappedChannelHandsOutEveryMatchingItemInOrderThenEnds() {
        // Of 1..50 only the even numbers pass, each multiplied by ten, giving 20, 40 … 500 in
        // order, even through a one-item buffer.
        val items = channelOf(*(1..50).toList().toTypedArray()).filter { it % 2 == 0 }.map { it * 10 }.buffered(1).drain()
        assertEquals((2..50 step 2).map { it * 10 }, items)
    }

    @Test
    fun delayLetsTheFirstItemThroughAtOnceSpacesTheRestAndCloseEndsTheWait() {
        val channel = channelOf(1, 2, 3).delay(300, firstItemQuick = true)
        var start = System.currentTimeMillis()
        assertEquals(1, channel.next())
        // firstItemQuick lets item 1 out at once, while item 2 waits out the 300 ms delay, checked
        // at 280 ms to allow for timer slack.
        assertTrue(System.currentTimeMillis() - start < 250)
        start = System.currentTimeMillis()
        assertEquals(2, channel.next())
        assertTrue(System.currentTimeMillis() - start >= 280)
        val third = channel.nextInBackground()
        // Closing while the third read waits makes it return null instead of waiting out the
        // delay.
        channel.close()
        assertEquals("end", third.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun pausedChannelHoldsItsItemUntilResumedAndCloseReleasesAWaitingReader() {
        val paused = Observable(true)
        val channel = channelOf(1, 2).pausable(paused)
        val first = channel.nextInBackground()
        // While paused, next() blocks, so nothing arrives within 300 ms.
        assertNull(first.poll(300, TimeUnit.MILLISECONDS))
        paused.value = false
        assertEquals(1, first.poll(5, TimeUnit.SECONDS))
        // Pausing again after an item has been handed out holds back the next one.
        paused.value = true
        val second = channel.nextInBackground()
        assertNull(second.poll(300, TimeUnit.MILLISECONDS))
        // close releases the blocked second read with null even though the channel is still
        // paused.
        channel.close()
        assertEquals("end", second.poll(5, TimeUnit.SECONDS))
    }
}
