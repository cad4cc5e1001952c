/*
 * Closeable pull source: next() yields items, null at the end, and delegates exposes wrapped
 * channels.
 */
package sk.quabevan.photoframe.blockingchannel

import java.io.Closeable
import java.io.IOException

interface BlockingChannel<out E> : Closeable {

    val delegates: List<BlockingChannel<*>>

    @Throws(IOException::class, InterruptedException::class)
    fun next(): E?

}
