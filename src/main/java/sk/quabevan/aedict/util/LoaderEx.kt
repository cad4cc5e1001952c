package sk.quabevan.aedict.util

import java.io.Closeable
import java.io.Serializable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Loads items in background. Can be [cancel]ed; a canceled [LoaderImpl] may still keep running,
 * its callback then receives a `null` result.
 */
class LoaderEx(private val executor: Executor, private val interruptOnCancel: Boolean, private val handler: UIHandler) : Closeable {

    /** The loader currently scheduled; set to null when it is canceled. */
    private var current: Loader<*, *>? = null

    /**
     * Cancels current execution but be aware that [LoaderImpl] can still keep running even after
     * this `cancel()` call; its callback then receives a `null` result.
     */
    fun cancel() {
        // current is not synchronized, so cancel and load must only be called from the UI thread.
        handler.checkUIThread()
        current?.let {
            it.cancel()
            current = null
        }
    }

    interface OnResultCallback<I, T> {
        fun onResult(result: LoadableItems<I, T>?)
        fun onFailure(cause: Throwable)
    }

    interface LoaderImpl<I, T> : Serializable {
        /** [canceled] is set once the loading is canceled, so that the implementation can quit ASAP */
        @Throws(CancellationException::class, Throwable::class)
        fun loadItemsInBackground(canceled: AtomicBoolean): LoadableItems<I, T>
    }

    class LoadableItems<I, T>(val items: List<I> = ArrayList(), val tags: Map<Int, T> = emptyMap()) {
        fun getTag(itemIndex: Int): T? {
            // Makes an out-of-range index throw instead of returning a null tag.
            items[itemIndex] // fails on an invalid index
            return tags[itemIndex]
        }

        override fun toString(): String {
            return "LoadableItems{items=${items.size}, tags=${tags.size}}"
        }
    }

    private class Loader<I, T>(
        private val loader: LoaderImpl<I, T>,
        private val callback: OnResultCallback<I, T>,
        private val interruptOnCancel: Boolean,
        private val handler: UIHandler
    ) : Runnable {
        /**
         * Shared across all loaders, so log lines can be told apart.
         */
        private val id = idgen.incrementAndGet()
        private val timing = Timing("scheduled")

        /** Holds the stack where the loader was scheduled; logged when the loader fails. */
        private val callSite = RuntimeException("Scheduled stack trace: $loader")

        @Volatile private var thread: Thread? = null
        @Volatile private var canceledAt: Long? = null
        private val canceled = AtomicBoolean()

        /** Returns -1 if not canceled. */
        private val cancelationDurationMs: Long
            get() = if (canceledAt == null) -1 else System.currentTimeMillis() - canceledAt!!

        override fun run() {
            thread = Thread.currentThread()
            try {
                timing.mark("running")
                // A loader canceled before the executor started it never calls
                // loadItemsInBackground.
                val result: LoadableItems<I, T>? = if (!canceled.get()) loader.loadItemsInBackground(canceled) else null
                val wasCanceledInTheMeanTime = canceled.get()
                // If cancel happened while loading, the finished result is dropped and the
                // callback receives null.
                val response = result?.takeUnless { wasCanceledInTheMeanTime }
                // log all:
                val msg0 = "${this}: returned ${if (response == null) "null" else "${response.items.size} item(s)"} in ${timing.finish()}"
                val msg = if (wasCanceledInTheMeanTime) {
                    "$msg0, canceled, cancelation took ${cancelationDurationMs}ms"
                } else {
                    msg0
                }
                log.info(msg)
                // The result, even null, is passed on through the handler, so the callback runs on
                // the UI thread.
                onResult(response)
            } catch (e: Throwable) {
                try {
                    // a canceled loader delivers a null result, whatever it threw
                    if (canceled.get()) {
                        if (e is CancellationException) {
                            log.info("$this: Loader was canceled by CancellationException, cancelation took ${cancelationDurationMs}ms; ${timing.finish()}")
                        } else {
                            log.info("$this: Loader was canceled but threw an exception different than CancellationException, cancelation took ${cancelationDurationMs}ms; ${timing.finish()}", e)
                        }
                        onResult(null)
                    } else {
                        log.error("$this: failed; ${timing.finish()}", e)
                        // Posted to the handler because onFailure asserts the UI thread.
                        handler.execute { onFailure(e) }
                    }
                } finally {
                    // Cleared in both paths so a later cancel cannot interrupt the executor thread
                    // while it runs another task.
                    thread = null
                }
            }
            thread = null
        }

        private fun onResult(result: LoadableItems<I, T>?) {
            handler.execute {
                try {
                    callback.onResult(result)
                } catch (e: Throwable) {
                    // Already on the UI thread here, so an exception thrown by the callback is
                    // reported directly through onFailure.
                    onFailure(e)
                }
            }
        }

        private fun onFailure(e: Throwable) {
            log.error("Loader failed with $e, this stack trace holds stack where the task was scheduled: ${callSite.getStackTraceAsString()}")
            handler.checkUIThread()
            callback.onFailure(e)
        }

        /** Be aware that after this method is called - it is possible that [LoaderImpl] can still keep running normally. */
        fun cancel() {
            // The timestamp is written before the flag. Whoever sees the flag set therefore also
            // sees canceledAt.
            canceledAt = System.currentTimeMillis()
            canceled.set(true)
            log.info("$this: canceled")
            if (interruptOnCancel) {
                // thread is non-null only while run is active, so nothing is interrupted before
                // the task starts or after it finishes.
                thread?.interrupt()
            }
        }

        override fun toString(): String {
            return "Loader #$id $loader${if (canceled.get()) " canceled" else ""}"
        }

        companion object {
            private val idgen = AtomicInteger()
        }
    }

    override fun close() {
        cancel()
    }

    fun <I, T> load(loader: LoaderImpl<I, T>, callback: OnResultCallback<I, T>) {
        // Only one loader is current at a time; a still-running previous loader ends up delivering
        // null.
        cancel() // will invoke UiThread check
        val current = Loader(loader, callback, interruptOnCancel, handler)
        this.current = current
        executor.execute(current)
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(LoaderEx::class.java)

        @JvmStatic
        fun createExecutor(): ExecutorService {
            // Loaders run one after another on a single thread. The thread is a daemon, so it does
            // not keep the JVM alive.
            return Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable).apply {
                    name = "LoaderEx"
                    isDaemon = true
                }
            }
        }
    }
}
