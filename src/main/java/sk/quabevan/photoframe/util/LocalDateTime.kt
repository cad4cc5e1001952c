/*
 * Pairs a LocalDate with a LocalTime, compares by date and then by time, and writes both into a
 * Calendar.
 */
package sk.quabevan.photoframe.util

import java.util.Calendar

data class LocalDateTime(
    val date: LocalDate,
    val time: LocalTime
) : Comparable<LocalDateTime> {
    override fun compareTo(other: LocalDateTime): Int =
        compareValuesBy(this, other, LocalDateTime::date, LocalDateTime::time)

    override fun toString(): String {
        return "$date $time"
    }

    /**
     * Only year, month, day, hour, minute and second are set; the Calendar's milliseconds and time
     * zone are left as they were.
     */
    fun setTo(c: Calendar) {
        date.setTo(c)
        time.setTo(c)
    }

    companion object {
        fun now(): LocalDateTime {
            return LocalDateTime(LocalDate.now(), LocalTime.now())
        }
    }
}
