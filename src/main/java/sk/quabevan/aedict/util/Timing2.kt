/*
 * Measures named, consecutive phases of a block. The logger extension runs the block on a fresh
 * Timing2, and each mark call there closes the open phase and starts the next. When the block
 * returns, the total and per-phase times are logged at info level.
 */
package sk.quabevan.aedict.util

import java.util.LinkedList

import org.slf4j.Logger

class Timing2 {
    private data class Mark(val name: String, val duration: Long)

    private val start = System.currentTimeMillis()
    private var currentMarkName: String? = null
    /**
     * The first phase is timed from construction, because finishMark leaves this unchanged while
     * no mark is open.
     */
    private var currentMarkStart = start
    private val marks = LinkedList<Mark>()

    /**
     * Starts a mark
     */
    fun mark(name: String): Timing2 {
        finishMark()
        currentMarkName = name
        return this
    }

    private fun finishMark() {
        val name = currentMarkName ?: return
        val endMark = System.currentTimeMillis()
        marks += Mark(name, endMark - currentMarkStart)
        currentMarkStart = endMark
        currentMarkName = null
    }

    internal fun finish(): String {
        finishMark()
        val info = marks.joinToString(transform = { (name, duration) -> "$name: ${duration}ms" })
        return "${duration}ms ($info)"
    }

    val duration: Long get() = System.currentTimeMillis() - start
}

fun <R> Logger.timing(activity: String, block: Timing2.() -> R): R {
    val timing = Timing2()

    val rval = timing.block()
    info("$activity took ${timing.finish()}")

    return rval
}
