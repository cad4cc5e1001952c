/*
 * Loops over fresh iterators without end: when the current delegate runs dry, it is closed and the
 * next call gets a new one from the provider and starts it. If a just-created delegate yields
 * nothing, the source counts as empty and every later call returns null, which stops endless
 * recreation. Close takes effect only once.
 */
package sk.quabevan.photoframe.stream

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.closeQuietly

class RepeatingFileIterator(
    private val delegateProvider: () -> IFileIterator,
) : IFileIterator {
    override val delegates: List<BlockingChannel<*>> get() = listOfNotNull(currentDelegate)

    @Volatile
    protected var currentDelegate: IFileIterator? = null
        private set
    private var noItems = false

    private val closed = AtomicBoolean(false)
    private val delegateLock = Object()

    override fun start() {
    }

    @Synchronized
    override fun next(): IFileSystem.LocalFile? {
        if (closed.get() || noItems) {
            return null
        }
        // Creates and starts the delegate lazily; justCreated tells an empty source apart from one
        // that only finished a pass.
        val justCreated = synchronized(delegateLock) {
            if (null == currentDelegate) {
                currentDelegate = try {
                    delegateProvider()
                } catch (e: Exception) {
                    throw IOException("Failed to provide delegate iterator", e)
                }
                currentDelegate!!.start()
                return@synchronized true
            }
            return@synchronized false
        }
        val nextItem = (currentDelegate ?: return null).next()
        return if (null == nextItem) {
            if (justCreated) {
                noItems = true
            }
            closeDelegate()
            // Recurses to read from a new delegate; that delegate counts as just created, so the
            // recursion is at most one level deep.
            if (!justCreated) next() else null
        } else {
            nextItem
        }
    }

    private fun closeDelegate() {
        synchronized(delegateLock) {
            currentDelegate?.closeQuietly()
            currentDelegate = null
        }
    }


    override fun close() {
        if (closed.compareAndSet(false, true)) {
            closeDelegate()
        }
    }

    override fun toString(): String {
        return "RepeatingFileIterator($delegateProvider)"
    }

    override val status: List<Message>
        get() = currentDelegate?.status ?: emptyList()
    override val isClosed: Boolean get() = closed.get()
}
