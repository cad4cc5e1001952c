/*
 * Merges several file iterators by weighted round robin. Each cycle queues every unfinished
 * delegate counts[i] times, shuffled when random is set, and next() polls the queue until a
 * delegate yields a file. A delegate that returns null is closed and marked finished, so later
 * cycles skip it. When a freshly built cycle is empty, every delegate is exhausted and next()
 * returns null. The Builder defaults every weight to 1 and returns a lone delegate unwrapped when
 * no interleaving is needed.
 */
package sk.quabevan.photoframe.stream

import java.io.Closeable
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.closeQuietly

class InterleavedFileIterator private constructor(
    override val delegates: List<IFileIterator>,
    private val counts: IntArray,
    private val random: Boolean
) : IFileIterator {
    /**
     * Wrappers track per delegate whether it has run dry.
     */
    private val wrappers = delegates.map { IteratorWrapper(it) }
    /**
     * The largest possible cycle, used only as the initial list capacity.
     */
    private val countTotal = counts.sum()
    private val started = AtomicBoolean()

    init {
        if (wrappers.isEmpty()) {
            throw IllegalArgumentException("Parameter delegates: invalid value $delegates: must not be empty")
        }
        if (counts.any { it <= 0 }) {
            throw IllegalArgumentException("counts: ${counts.asList()} contains 0 or negative values")
        }
        if (counts.size != wrappers.size) {
            throw IllegalArgumentException("Parameter counts: invalid value ${counts.asList()}: its length ${counts.size} does not correspond with delegates length: ${delegates.size}")
        }
    }

    /**
     * For counts [2, 1] over A and B, a cycle is A, A, B. Once A is finished, the next cycle is
     * just B.
     */
    private fun prepareNextRoundRobinCycle(): Collection<IteratorWrapper> {
        val result = ArrayList<IteratorWrapper>(countTotal)
        for (i in wrappers.indices) {
            val iter = wrappers[i]
            if (!iter.finished) {
                for (j in 0 until counts[i]) {
                    result.add(iter)
                }
            }
        }
        if (random) {
            result.shuffle()
        }
        return result
    }

    @Synchronized
    override fun start() {
        if (started.getAndSet(true)) {
            throw IllegalStateException("Invalid state: already started")
        }
        for (delegate in wrappers) {
            delegate.iterator.start()
        }
    }

    @Synchronized
    override fun next(): IFileSystem.LocalFile? {
        while (true) {
            // Entries for a wrapper that finished earlier in the same cycle stay queued, but they
            // return null at once, so the loop just moves on.
            val next = roundRobin.poll()
            if (next == null) {
                roundRobin.addAll(prepareNextRoundRobinCycle())
                if (roundRobin.isEmpty()) {
                    return null
                }
                continue
            }
            val nextFile = next.next()
            if (nextFile != null) {
                return nextFile
            }
        }
    }

    /**
     * Holds the rest of the current cycle. It starts empty, so the first next() builds a cycle.
     */
    private val roundRobin = LinkedList<IteratorWrapper>()

    override val status: List<Message>
        get() {
            val result = ArrayList<Message>()
            for (wrapper in wrappers) {
                result.addAll(wrapper.iterator.status)
            }
            return result
        }

    /**
     * Reports closed only when every delegate is closed.
     */
    override val isClosed: Boolean
        get() = wrappers.all { it.iterator.isClosed }

    override fun close() {
        for (wrapper in wrappers) {
            wrapper.closeQuietly()
        }
    }

    private class IteratorWrapper(val iterator: IFileIterator) : Closeable {
        var finished: Boolean = false

        @Synchronized
        fun next(): IFileSystem.LocalFile? {
            if (finished) {
                return null
            }
            val next = iterator.next()
            if (next == null) {
                // The delegate is closed as soon as it runs out, not when the other delegates
                // finish.
                this.closeQuietly()
                this.finished = true
            }
            return next
        }

        override fun close() {
            iterator.close()
        }
    }

    class Builder {
        var counts: IntArray? = null

        var random = false
        val delegates: MutableList<IFileIterator> = ArrayList()

        /**
         * With counts unset, every delegate gets weight 1. A single delegate with weight 1 is
         * returned as is. An empty delegate list, non-positive weights or a counts length that
         * differs from the delegate count make the constructor throw.
         */
        fun build(): IFileIterator {
            var counts = this.counts
            if (counts == null) {
                counts = IntArray(delegates.size)
                for (i in counts.indices) {
                    counts[i] = 1
                }
            }
            return if (delegates.size == 1 && counts.size == 1 && counts[0] == 1) {
                delegates[0]
            } else {
                InterleavedFileIterator(delegates, counts, random)
            }
        }
    }
}

/**
 * Adds the receiver's iterators first, then runs block to set counts or random. For example,
 * interleave { counts = intArrayOf(3, 1) } takes three files from the first delegate per file from
 * the second in each cycle.
 */
fun <T : IFileIterator> Iterable<T>.interleave(block: InterleavedFileIterator.Builder.() -> Unit = {}): IFileIterator = InterleavedFileIterator.Builder().also {
    it.delegates.addAll(this)
}.apply(block).build()
