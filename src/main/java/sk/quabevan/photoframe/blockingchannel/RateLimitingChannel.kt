/*
 * Spaces items from the delegate at least delayBetweenMs apart, counted from when the previous
 * item was handed out. close() counts down the latch, which ends a pending wait early and makes
 * next() return null.
 */
package sk.quabevan.photoframe.blockingchannel

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import sk.quabevan.photoframe.util.closeQuietly

internal class RateLimitingChannel<out T>(
		private val delegate: BlockingChannel<T>,
		val delayBetweenMs: Long
) : BlockingChannel<T> {

	override val delegates get() = listOf(delegate)

	init {
		require(delayBetweenMs > 0) { "delay must be 1 or greater: $delayBetweenMs" }
	}

	private var lastItemRetrievedAt = 0L
	private val latch = CountDownLatch(1)

	override fun close() {
		delegate.closeQuietly()
		latch.countDown()
	}

	@Synchronized
	override fun next(): T? {
		val item = delegate.next() ?: return null

		val elapsedSinceLastItem = System.currentTimeMillis() - lastItemRetrievedAt
		// With delay 1000 and 300 ms elapsed, 700 ms is left; with 5000 elapsed, coercing to 1000
		// leaves 0. The first call starts from 0, so it never waits.
		val requiredDelayLeft = delayBetweenMs - elapsedSinceLastItem.coerceAtMost(delayBetweenMs)
		if (requiredDelayLeft > 0) {
			if (latch.await(requiredDelayLeft, TimeUnit.MILLISECONDS)) {
				return null
			}
		}

		lastItemRetrievedAt = System.currentTimeMillis()

		return item
	}
}
