/*
 * Concatenates several file iterators. next() drains the delegate at index current until it
 * returns null, then closes it and moves to the next, so files come out in delegate order. start()
 * may be called only once and starts every delegate up front. close() runs only once through a
 * compare-and-set and closes all delegates. Status merges the messages of all delegates in order.
 */
package sk.quabevan.photoframe.stream

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.closeQuietly

class FlatMapIterator(override val delegates: List<IFileIterator>) : IFileIterator {
    private var current = 0
    private val started = AtomicBoolean()
    private val closed = AtomicBoolean(false)

    init {
        if (delegates.isEmpty()) {
            throw IllegalArgumentException("Parameter delegates: invalid value $delegates: must not be empty")
        }
    }

    @Synchronized
    override fun start() {
        if (started.getAndSet(true)) {
            throw IllegalStateException("Invalid state: already started")
        }
        delegates.forEach { it.start() }
    }

    @Synchronized
    override fun next(): IFileSystem.LocalFile? {
        // The loop also stops once the iterator is closed. After current passes the last delegate,
        // every call returns null without touching any delegate.
        while (current < delegates.size && !isClosed) {
            val current = delegates[this.current]
            val file = current.next()
            if (file != null) {
                return file
            } else {
                current.closeQuietly()
                this.current++
            }
        }
        return null
    }

    override val status: List<Message>
        get() {
            val result = ArrayList<Message>()
            delegates.forEach { result.addAll(it.status) }
            return result
        }

    override val isClosed: Boolean
        get() = closed.get()

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            delegates.forEach { it.closeQuietly() }
        }
    }
}
