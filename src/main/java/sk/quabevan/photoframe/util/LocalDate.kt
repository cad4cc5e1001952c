/*
 * A calendar date with a 1-based month, ordered by year, then month, then day, printed as
 * zero-padded text, and copied to or read from a Calendar.
 */
package sk.quabevan.photoframe.util

import java.util.Calendar

data class LocalDate(
    val year: Int,
    val month: Int,
    val day: Int
) : Comparable<LocalDate> {
    override fun compareTo(other: LocalDate): Int = compareValuesBy(
        this, other,
        LocalDate::year,
        LocalDate::month,
        LocalDate::day
    )

    override fun toString(): String {
        // Year 7, month 3, day 9 prints as 0007-03-09.
        return "${
            year.toString().padStart(4, '0')
        }-${
            month.toString().padStart(2, '0')
        }-${
            day.toString().padStart(2, '0')
        }"
    }

    fun setTo(c: Calendar) {
        c[Calendar.YEAR] = year
        // Calendar months count from 0, so March (3) is stored as 2.
        c[Calendar.MONTH] = month - 1
        c[Calendar.DAY_OF_MONTH] = day
    }

    companion object {
        fun now(): LocalDate = Calendar.getInstance().toLocalDate()
    }

    /**
     * Only the ranges are checked, so day 31 passes for any month.
     */
    init {
        require(month in 1..12) { "Invalid month $month, must be 1..12" }
        require(day in 1..31) { "Invalid day $day must be 1..31" }
    }
}
