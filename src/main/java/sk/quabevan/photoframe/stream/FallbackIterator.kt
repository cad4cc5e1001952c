/*
 * Serves local files from a primary iterator and switches to a fallback iterator when the primary
 * fails with a retryable error or a ThrowOnStopIteratorException, or when stayOnFallbackIterator
 * asks for it. While the fallback is active, a single background thread keeps rebuilding the
 * primary and swaps it back in once it yields a file. next() holds the instance monitor and then
 * iteratorLock, and the background swap takes the same two locks in the same order, so a swap
 * never interleaves with a next() call. The primary is created lazily on the first next(). When
 * whichever iterator is active returns null, the whole object closes. causeOfSwitch keeps the last
 * failure so status can show it.
 */
package sk.quabevan.photoframe.stream

import java.io.IOException
import java.security.AccessControlException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.MiscUtils
import sk.quabevan.photoframe.util.closeQuietly

class FallbackIterator(
    private val primaryIteratorProvider: () -> IFileIterator,
    private val fallbackIteratorProvider: () -> IFileIterator,
    private val stayOnFallbackIterator: () -> Boolean) : IFileIterator {

    companion object {
        private val log = LoggerFactory.getLogger(FallbackIterator::class.java)

        /**
         * Builds a fresh primary, starts it and pulls one file, so a non-null result means the
         * source really answered. The pair's second item can still be null if the new primary is
         * already exhausted. On any exception it records the error as causeOfSwitch, closes the
         * candidate and returns null, and the caller then backs off.
         */
        private fun oneCycle(fallbackIterator: FallbackIterator): Pair<IFileIterator, IFileSystem.LocalFile?>? {
            val candidateIterator = fallbackIterator.primaryIteratorProvider()

            try {
                candidateIterator.start()
                return candidateIterator to candidateIterator.next()
            } catch (e: Exception) {
                log.info("Bg-try-poll new primary iterator failed, retrying", e)
                fallbackIterator.causeOfSwitch = e
                candidateIterator.closeQuietly()
            }
            return null
        }
    }

    private val _isClosed = AtomicBoolean()
    override val isClosed: Boolean
        get() = _isClosed.get()

    override val delegates: List<BlockingChannel<*>>
        get() = listOfNotNull(this.primaryIterator, this.fallbackIterator)

    @Volatile
    private var primaryIterator: IFileIterator? = null

    @Volatile
    private var fallbackIterator: IFileIterator? = null

    @Volatile
    private var causeOfSwitch: Exception? = null

    /**
     * Has a single thread, so queued pollers run one after another. Each switch submits a new
     * poller.
     */
    private val executor = Executors.newSingleThreadExecutor(MiscUtils.daemonFactory(FallbackIterator::class.java.name))

    override fun start() {
        // do nothing
    }

    private val iteratorLock = Any()

    /**
     * Closes any primary, reuses the existing fallback or creates and starts one, queues a poller
     * and returns the fallback's next file. next() calls this on every call while
     * stayOnFallbackIterator is true. After close() it returns null before creating anything, so
     * no fallback outlives the closed object.
     */
    private fun switchToFallbackIterator(): IFileSystem.LocalFile? {
        synchronized(iteratorLock) {
            if (_isClosed.get()) {
                log.debug("Closed, not creating fallback iterator but returning null")
                return null
            }
            this.primaryIterator?.closeQuietly()
            this.primaryIterator = null
            if (this.fallbackIterator == null) {
                this.fallbackIterator = this.fallbackIteratorProvider().apply { start() }
                log.debug("Started fallback iterator")
            }
            executor.submit {
                try {
                    this.tryPollPrimaryIteratorInBg()
                } catch (e: Throwable) {
                    log.error("Background polling failed: $e", e)
                }
            }
            log.debug("Submitted primary iterator poller")
            val value = fallbackIterator?.next()
            if (value == null) {
                log.info("Fallback iterator returned null, terminating")
                closeQuietly()
            }
            log.debug("Fallback iterator offered $value")
            return value
        }
    }

    private fun getOrCreatePrimaryIterator() {
        synchronized(iteratorLock) {
            if (!isClosed) {
                // next() returns early whenever a fallback exists, so reaching here with one would
                // mean the two fields are out of step.
                check(fallbackIterator == null)
                if (this.primaryIterator == null) {
                    this.primaryIterator = this.primaryIteratorProvider().apply { start() }
                }
            }
        }
    }

    override fun next(): IFileSystem.LocalFile? {
        synchronized(this) {
            if (isClosed) {
                return null
            } else {
                if (this.stayOnFallbackIterator()) {
                    // Work offline
                    log.warn("Switching to fallback iterator as requested by stayOnFallbackIterator")
                    return this.switchToFallbackIterator()
                } else {
                    // While a fallback is set, the primary is never retried from here; only the
                    // background poller clears the fallback.
                    this.fallbackIterator?.let { return it.next() }

                    try {
                        getOrCreatePrimaryIterator()
                        // Reset before the read, so status no longer reports the old failure once
                        // the primary is in use again.
                        causeOfSwitch = null
                        val value = primaryIterator?.next()
                        if (value == null) {
                            log.debug("Primary iterator returned null, closing")
                            closeQuietly()
                        }
                        return value
                    } catch (e: Exception) {
                        // An InterruptedException after close() is not logged as a failure. It
                        // still reaches switchToFallbackIterator, which returns null because the
                        // object is closed.
                        if (!(e is InterruptedException && isClosed)) {
                            if (e !is ThrowOnStopIteratorException) {
                                // Retryable means an IOException somewhere in the cause chain, for
                                // example a RuntimeException wrapping a socket timeout. Any other
                                // error is logged and rethrown to the caller.
                                val shouldRetry = e.shouldRetry()
                                log.error("Primary iterator ${this.primaryIterator} failed: $e, ${if (shouldRetry) "switching to fallback iterator" else "failing"}", e)
                                if (!shouldRetry) {
                                    throw e
                                }
                            } else {
                                log.info("Got $e, switching to fallback iterator")
                            }
                        }
                        causeOfSwitch = e
                        return switchToFallbackIterator()
                    }
                }
            }
        }
    }

    /**
     * Retries with doubling backoff capped at 10 s: 1000, 2000, 4000, 8000, 10000, 10000 ms. While
     * stayOnFallbackIterator holds, it only sleeps 500 ms and resets the backoff, so retries start
     * short again once the predicate turns false.
     */
    private fun tryPollPrimaryIteratorInBg() {
        log.debug("Polling primary iterator in bg thread")
        var backoffMillis = 1000L

        while (true) {
            // A poller queued behind the one that brought the primary back has nothing left to do.
            if (isClosed || fallbackIterator == null) {
                break
            }

            if (stayOnFallbackIterator()) {
                try {
                    Thread.sleep(500L)
                } catch (e: InterruptedException) {
                    // An interrupt after close() comes from executor.shutdownNow and ends the loop
                    // quietly. Otherwise it is rethrown and logged by the submit wrapper.
                    if (!isClosed) {
                        throw e
                    } else {
                        break
                    }
                }
                backoffMillis = 1000L
            } else {
                val result = oneCycle(this)
                if (result != null) {
                    log.debug("Got primary iterator and a file! $result")

                    // Takes the same locks in the same order as next() (monitor, then
                    // iteratorLock), so the swap cannot deadlock with it or run during it.
                    synchronized(this) {
                        synchronized(iteratorLock) {
                            log.debug("Closing fallback iterator")
                            this.fallbackIterator?.closeQuietly()
                            this.fallbackIterator = null

                            val iterators = mutableListOf<IFileIterator>()
                            // The file oneCycle already pulled would otherwise be lost, so it is
                            // put in front: the new primary yields that file, then the rest of the
                            // candidate.
                            if (result.second != null) {
                                iterators.add(listOf(result.second!!).fileIterator())
                            }
                            iterators.add(result.first)
                            primaryIterator = iterators.flatMapIterator()

                            // close() sets the flag before taking iteratorLock, so it may have
                            // finished before this swap. The rebuilt primary is then closed here.
                            if (this.isClosed) {
                                log.debug("Primary iterator has been created but we're closed, so closing")
                                this.primaryIterator?.close()
                                this.primaryIterator = null
                            }
                        }
                    }
                    break
                } else {
                    try {
                        Thread.sleep(backoffMillis)
                    } catch (e: InterruptedException) {
                        if (!isClosed) {
                            throw e
                        } else {
                            break
                        }
                    }
                    backoffMillis = (backoffMillis * 2).coerceAtMost(10 * 1000)
                }
            }
        }
    }

    /**
     * A healthy primary reports only its own status. On the fallback, a warning is put before the
     * fallback's messages, and error text is added only when the switch came from a real failure,
     * not from ThrowOnStopIteratorException or the stay-on-fallback request.
     */
    override val status: List<Message> get() {
        this.primaryIterator?.let {return it.status}
        this.fallbackIterator?.let {
            val causeOfSwitch = this.causeOfSwitch
            return listOf(
                    Message(
                            Severity.Warning,
                            buildString {
                                if (causeOfSwitch != null && causeOfSwitch !is ThrowOnStopIteratorException) {
                                    append("error while polling for photos, ")
                                }
                                append("showing cached photos until the stream and unmetered network comes back online")
                                if (causeOfSwitch != null && causeOfSwitch !is ThrowOnStopIteratorException) {
                                    append(": ${causeOfSwitch.asUserDisplayableString}")
                                }}))+it.status}
        return emptyList()
    }

    override fun close() {
        // compareAndSet makes repeated calls no-ops. shutdownNow interrupts a poller that is
        // sleeping.
        if (_isClosed.compareAndSet(false, true)) {
            synchronized(iteratorLock) {
                executor.shutdownNow()
                primaryIterator?.closeQuietly()
                primaryIterator = null
                fallbackIterator?.closeQuietly()
                fallbackIterator = null
                log.debug("Closed FallbackIterator")
            }
        }
    }

    override fun toString(): String {
        return "FallbackIterator(primaryIteratorProvider=$primaryIteratorProvider, fallbackIteratorProvider=$fallbackIteratorProvider)"
    }
}

/**
 * Walks the cause chain and returns true at the first IOException. An AccessControlException
 * anywhere ends the walk with false; for example, one caused by an IOException still yields false.
 */
private fun Throwable.shouldRetry(): Boolean {
    if (this is IOException) {
        return true
    } else if (this !is AccessControlException && this.cause != null) {
        if (this.cause!!.shouldRetry()) {
            return true
        }
    }
    return false
}

/**
 * The throwable followed by its causes, stopping at a null or self-referencing cause.
 */
private val Throwable.causes: Sequence<Throwable> get() = generateSequence(this) {if (it.cause != it) it.cause else null}

/**
 * Picks the deepest cause with a non-blank message, skipping android.system.GaiException, and
 * falls back to the throwable's own toString. For example, an IOException("x") wrapping
 * UnknownHostException("host") gives "java.net.UnknownHostException: host".
 */
val Throwable.asUserDisplayableString: String get() {
    return this.causes.filter { throwable -> throwable.javaClass.name != "android.system.GaiException" && throwable.message?.isNotBlank() == true}.lastOrNull()?.toString() ?: this.toString()
}
