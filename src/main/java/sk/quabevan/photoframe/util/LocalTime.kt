/*
 * A time of day as hour, minute and second that can be compared, subtracted into a Duration,
 * written into a Calendar and parsed from text. parseOrNull walks the accepted formats lazily and
 * returns the first time that parses, or null if none does. nextSecond goes through a Calendar, so
 * 23:59:59 becomes 0:00:00.
 */
package sk.quabevan.photoframe.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

data class LocalTime(
    val hour: Int,
    val minute: Int,
    val second: Int
) : Comparable<LocalTime> {
    override fun compareTo(other: LocalTime): Int =
        compareValuesBy(this, other, LocalTime::hour, LocalTime::minute, LocalTime::second)

    override fun toString(): String {
        // Only minute and second are padded, so 7:05:09 keeps a one-digit hour.
        return "$hour:${minute.toString().padStart(2, '0')}:${second.toString().padStart(2, '0')}"
    }

    /**
     * For 1:02:03 this gives ((1×60+2)×60+3)×1000 = 3,723,000 ms.
     */
    val millisSinceStartOfDay get() = ((hour.toLong() * 60 + minute) * 60 + second) * 1000

    /**
     * The result is negative when other is later: 1:00:00 minus 2:00:00 is -3,600,000 ms.
     */
    operator fun minus(other: LocalTime) =
        Duration(millisSinceStartOfDay - other.millisSinceStartOfDay)

    fun setTo(c: Calendar) {
        c[Calendar.HOUR_OF_DAY] = hour
        c[Calendar.MINUTE] = minute
        c[Calendar.SECOND] = second
    }

    val nextSecond
        get() = Calendar.getInstance().let {
            setTo(it)
            it.add(Calendar.SECOND, 1)
            it.toLocalTime()
        }

    companion object {
        /**
         * Tried in order; parsing needs only a matching prefix, so "HH:mm:ss" must precede "HH:mm"
         * to keep seconds.
         */
        private val acceptedFormats = listOf(
            "HH:mm:ss", "hmmaa", "hh:mm aa", "HH:mm", "HH mm",
            "HH_mm", "HH-mm", "HH/mm", "HH.mm", "haa"
        )

        val START_OF_DAY = LocalTime(0, 0, 0)

        fun now(): LocalTime = Calendar.getInstance().toLocalTime()

        fun parseOrNull(time: String) = acceptedFormats
            .asSequence()
            .map { parseOrNull(time, it) }
            .filterNotNull()
            .firstOrNull()

        /**
         * The parsed Date's day is dropped and only hour, minute and second are kept; a format
         * that fails throws ParseException and gives null.
         */
        internal fun parseOrNull(time: String, format: String) = try {
            val date = SimpleDateFormat(format).parse(time)
            val c = Calendar.getInstance()
            c.time = date
            c.toLocalTime()
        } catch (e: ParseException) {
            null
        }
    }

    init {
        require(hour in 0..23) { "hour not in 0..23: $hour" }
        require(minute in 0..59) { "minute not in 0..59: $minute" }
        require(second in 0..61) { "second not in 0..61: $second" }
    }
}
