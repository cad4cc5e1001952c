/*
 * General helpers for splitting text into words or whitespace-separated tokens, integer range
 * intersection and merging, reading, skipping and sizing streams, recursive file sizes, truncation
 * with an ellipsis and stack-trace text. They are mostly independent: splitToWords uses
 * isAlphabetic, simplifyRanges builds on contains and intersection, and computeLength uses the
 * array sumByLong.
 */
package sk.quabevan.aedict.util

import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.BreakIterator
import java.util.LinkedList

import org.slf4j.LoggerFactory

import sk.quabevan.aedict.kanji.isJpChar

private val REGEX_WHITESPACES = """[\p{javaWhitespace}\p{javaSpaceChar}\u2000-\u200f]+""".toRegex()

/**
 * If toSet already yields a LinkedHashSet it is returned as is; otherwise its elements go into a
 * new LinkedHashSet in toSet's order.
 */
fun <T> Iterable<T>.toLinkedSet(): LinkedHashSet<T> {
    val set = toSet()
    return if (set is LinkedHashSet) set else LinkedHashSet(set)
}

val String.codePoints: Iterable<Int>
    get() = object : Iterable<Int> {
        override fun iterator(): Iterator<Int> = CodePointIterator(this@codePoints)
    }

fun String.splitToWords(punctuation: Boolean = false): LinkedList<String> {
    var text = this
    val wordInstance = BreakIterator.getWordInstance().apply {
        setText(text)
    }
    val list = LinkedList<String>()
    // Words run from the current boundary to the next one, are trimmed, and are dropped when
    // empty. Unless punctuation is true, a word must also start with a letter or digit. For "ab,
    // cd", "," fails that check and " " trims to empty, leaving [ab, cd].
    while (true) {
        val start = wordInstance.current()
        // if we are positioned on a JP char, take just that code point as a word
        if (start < text.length && isJpChar(text.codePointAt(start))) {
            // add just the char
            val newText = String(intArrayOf(text.codePointAt(start)), 0, 1)
            list.add(newText)
            // For a supplementary code point newText has length 2, so the whole surrogate pair is
            // cut away; the iterator is then restarted on the remaining text.
            text = text.substring(start + newText.length)
            wordInstance.setText(text)
            continue
        }
        val end = wordInstance.next()
        if (end == BreakIterator.DONE) {
            break
        }
        val word = text.substring(start, end).trim()
        if (word.isEmpty()) {
            continue
        }
        if (!punctuation) {
            val code = word.codePointAt(0)
            if (!isAlphabetic(code) && !Character.isDigit(code)) {
                continue
            }
        }
        list.add(word)
    }
    return list
}

/**
 * LETTER_NUMBER counts as alphabetic here, while decimal digits are checked separately by
 * splitToWords.
 */
fun isAlphabetic(codePoint: Int): Boolean {
    return Character.getType(codePoint).let {
        it == Character.UPPERCASE_LETTER.toInt() ||
                it == Character.LOWERCASE_LETTER.toInt() ||
                it == Character.TITLECASE_LETTER.toInt() ||
                it == Character.MODIFIER_LETTER.toInt() ||
                it == Character.OTHER_LETTER.toInt() ||
                it == Character.LETTER_NUMBER.toInt()
    }
}

fun Iterable<String>.filterNotBlank(): List<String> =
        filterNotTo(ArrayList()) { it.isBlank() }

fun CharSequence.splitByWhitespaces(): List<String> =
        split(REGEX_WHITESPACES).filterNotBlank()

fun IntRange.contains(other: IntRange): Boolean {
    // An empty other is always contained; otherwise both of its ends must lie inside, so 1..10
    // contains 3..5 but not 3..12.
    return other.isEmpty() || (first <= other.first) && (last >= other.last)
}

fun IntRange.intersection(other: IntRange): IntRange {
    // The ranges overlap only if each starts no later than the other ends, so 1..5 and 6..9 give
    // EMPTY.
    if (!(first <= other.last && last >= other.first)) {
        // empty range
        return IntRange.EMPTY
    }
    return when {
        contains(other) -> other
        other.contains(this) -> this
        else -> first.coerceAtLeast(other.first)..last.coerceAtMost(other.last)
    }
}

/**
 * Sorts the receiver in place, skips empty ranges, and merges each range into the previous one
 * when it overlaps it or follows it directly. For [5..7, 1..3, 4..4, 2..2]: 2..2 lies inside 1..3,
 * 4..4 is adjacent and gives 1..4, and 5..7 then gives {1..7}.
 */
fun MutableList<IntRange>.simplifyRanges(): Set<IntRange> {
    if (isEmpty()) {
        return emptySet()
    }
    // sorted by start, so that overlapping or adjacent ranges follow each other
    sortWith(Comparator { a, b -> a.first.compareTo(b.first) })
    val set = LinkedHashSet<IntRange>(size)
    var prev: IntRange? = null
    for (r in this) {
        if (r.isEmpty()) {
            continue
        }
        var next = r
        if (prev != null) {
            if (prev.contains(next)) {
                continue
            }
            if (!prev.intersection(next).isEmpty() || prev.last + 1 == next.first) {
                set.remove(prev)
                next = prev.first..next.last
            }
        }
        set += next
        prev = next
    }
    return set
}

fun Closeable.closeQuietly() {
    try {
        close()
    } catch (e: Exception) {
        // The failure is logged at info level under a logger named for the receiver's runtime
        // class and is not rethrown.
        this::class.java.let { LoggerFactory.getLogger(it) }.info("Failed to close $this", e)
    }
}

fun InputStream.readFully(target: ByteArray) {
    var readBytes = 0
    // read may return fewer bytes than requested, so this loops until the array is full.
    while (readBytes < target.size) {
        val read = read(target, readBytes, target.size - readBytes)
        if (read < 0) {
            throw EOFException()
        }
        readBytes += read
    }
}

fun InputStream.readFully(bytes: Int) =
        ByteArray(bytes).apply { this@readFully.readFully(this) }

fun InputStream.skipFully(n: Long) {
    require(n >= 0) {
        "n must be 0 or greater: $n"
    }
    var remaining = n
    while (remaining > 0) {
        val skipped = skip(remaining)
        // skip may return 0 before the end of the stream, so one read decides: -1 means the stream
        // ended early, otherwise that byte counts as skipped.
        if (skipped == 0L) {
            if (read() == -1) {
                throw EOFException("reached end of stream after skipping ${n - remaining} bytes; $n bytes expected")
            }
            remaining -= 1
        } else {
            remaining -= skipped
        }
    }
}

fun CharSequence.ellipsize(maxLength: Int) = when {
    // Keeps maxLength - 3 characters plus "...", so "abcdefgh" with 6 gives "abc...". At least one
    // character is kept, so limits below 4 still give 4 characters.
    length > maxLength -> subSequence(0, maxOf(1, maxLength - 3)).toString() + "..."
    else -> this
}

fun String.ellipsize(maxLength: Int) = when {
    // Same rule as the CharSequence version, but typed as String.
    length > maxLength -> substring(0, maxOf(1, maxLength - 3)) + "..."
    else -> this
}

/**
 * Counts the bytes left by skipping up to 10 MiB at a time, and uses a single read to tell a zero
 * skip from end of stream. The stream is consumed and left open.
 */
fun InputStream.computeSize(): Long {
    var count: Long = 0

    while (true) {
        val chunk = skip(10 * 1024 * 1024)
        count += chunk
        if (chunk == 0L) {
            if (read() == -1) {
                break
            }
            count++
        }
    }

    return count
}

fun Set<*>.intersects(other: Set<*>): Boolean {
    // Only the smaller set is iterated while the larger one is probed, so the cost follows the
    // smaller size.
    val (min, max) = if (size < other.size) this to other else other to this
    if (min.isEmpty()) {
        return false
    }
    return min.any { max.contains(it) }
}

inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum: Long = 0
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

fun File.computeLength(): Long {
    // Each directory adds this fixed amount on top of its recursive contents. A directory whose
    // listing fails counts only this amount, and other kinds of path count 0.
    val directoryLength = 4096L
    if (!exists()) {
        return 0
    }
    return if (isFile) {
        length()
    } else if (isDirectory) {
        (listFiles() ?: emptyArray()).sumByLong { it.computeLength() } + directoryLength
    } else {
        0
    }
}

inline fun <T> Array<T>.sumByLong(selector: (T) -> Long): Long {
    var sum: Long = 0
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

fun Throwable.getStackTraceAsString(): String = StringWriter().let {
    val pw = PrintWriter(it)
    printStackTrace(pw)
    pw.flush()
    it.toString()
}
