/*
 * Keeps only the newest maxMessages log lines in memory, each prefixed with a timestamp from now()
 * and the level name. It also counts every line ever logged, so the log text can state how many
 * older lines were dropped.
 */
package sk.quabevan.photoframe.iap

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList

import org.slf4j.event.Level

class InMemoryLog(val maxMessages: Int = 10, val now: () -> Date = { Date() }) {
    private var totalNumberOfMessages = 0
    private val messages = LinkedList<String>()

    fun info(message: String) {
        log(Level.INFO, message)
    }

    fun error(message: String) {
        log(Level.ERROR, message)
    }

    fun log(level: Level, message: String) {
        synchronized(messages) {
            messages.add("${formatDate(now())} $level: $message")
            totalNumberOfMessages++
            while (messages.size > maxMessages) messages.removeFirst()
        }
    }

    // For example, with maxMessages 10 and 13 lines logged, the text begins ".. 3 older messages
    // omitted .." and is followed by the 10 kept lines.
    val log: String get() = synchronized(messages) { (if (totalNumberOfMessages > messages.size) ".. ${totalNumberOfMessages - messages.size} older messages omitted ..\n" else "") + messages.joinToString("\n") }

    companion object {
        private fun formatDate(date: Date) = synchronized(formatter) { formatter.format(date) }
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
}
