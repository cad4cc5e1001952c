/*
 * Makes next() hold back an item while an observed Boolean flag is true, and release it when the
 * flag turns false or the channel is closed. A listener added at construction creates a one-shot
 * latch on pause and counts it down on resume. next() first takes an item from the delegate, then
 * waits on whichever latch is current. close() removes the listener, closes the delegate and
 * releases any waiter, which then gets null.
 */
package sk.quabevan.photoframe.blockingchannel

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import sk.quabevan.photoframe.util.Observable
import sk.quabevan.photoframe.util.Observer
import sk.quabevan.photoframe.util.closeQuietly

internal class PausableChannel<out T>(
		private val delegate: BlockingChannel<T>,
		private val paused: Observable<Boolean>
) : BlockingChannel<T> {

	override val delegates get() = listOf(delegate)

	@Volatile
	private var pausedLatch: CountDownLatch? = null
	private val pausedGuard = ReentrantLock()

	init {
		if (paused.value) {
			pause()
		}
	}

	private fun pause() {
		pausedGuard.withLock {
			if (pausedLatch == null) {
				pausedLatch = CountDownLatch(1)
			}
		}
	}

	private fun resume() {
		pausedGuard.withLock {
			pausedLatch?.countDown()
			pausedLatch = null
		}
	}

	private val pausedObserver = object : Observer<Boolean> {
		override fun onChanged(newValue: Boolean) {
			if (newValue) pause() else resume()
		}
	}.apply {
		paused.listeners.add(this)
	}

	private val isClosed = AtomicBoolean()

	override fun close() {
		if (isClosed.compareAndSet(false, true)) {
			paused.listeners.remove(pausedObserver)
			delegate.closeQuietly()
			resume()
		}
	}

	@Synchronized
	override fun next(): T? {
		val item = delegate.next() ?: return null

		// The volatile field is read once into a local, so a concurrent resume() that sets it to
		// null cannot clear it between the check and the await.
		val pausedLatch = pausedLatch
		if (pausedLatch != null) {
			pausedLatch.await()
		}
		if (isClosed.get()) {
			return null
		}

		return item
	}
}
