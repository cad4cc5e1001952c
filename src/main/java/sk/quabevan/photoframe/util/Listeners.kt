/*
 * Keeps a set of listeners behind a read-write lock: add and remove take the write lock, and
 * onEach calls each listener in a copy taken under the read lock.
 */
package sk.quabevan.photoframe.util

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class Listeners<L> {
    private val listenerLock = ReentrantReadWriteLock()
    /**
     * A set, so adding the same listener twice stores it once and notifies it once.
     */
    private val listeners = mutableSetOf<L>()

    fun add(listener: L) {
        listenerLock.write {
            listeners += listener
        }
    }

    fun remove(listener: L) {
        listenerLock.write {
            listeners -= listener
        }
    }

    fun onEach(block: (L) -> Unit) {
        listenerLock.read {
            // Callbacks run after the read lock is released, so a listener can add or remove
            // listeners without waiting on a write lock its own thread blocks.
            listeners.toList()
        }.forEach(block)
    }
}
