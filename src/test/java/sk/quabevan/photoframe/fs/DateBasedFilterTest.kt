/*
 * Checks the day-window filter against a fixed clock. With the year counted, -10..2 accepts from
 * ten days before now to two days after, both ends included. With the year ignored, the same days
 * match in any year, even across the turn of the year.
 */
package sk.quabevan.photoframe.fs

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat

class DateBasedFilterTest {
    /**
     * Parsed at local midnight, so every compared date has the same time of day.
     */
    private fun date(s: String) = SimpleDateFormat("yyyy-MM-dd").parse(s)!!
    private val now = { date("2026-01-05") }

    @Test
    fun rangeIsInDaysAroundNowWithBothEndsIncluded() {
        val filter = DateBasedFilter(now, -10..2, ignoreYear = false)
        // Exactly −10 and +2 days pass, −11 and +3 fail, and the same window a year earlier fails.
        assertTrue(filter.accepts(date("2025-12-26")))
        assertTrue(filter.accepts(date("2026-01-07")))
        assertFalse(filter.accepts(date("2025-12-25")))
        assertFalse(filter.accepts(date("2026-01-08")))
        assertFalse(filter.accepts(date("2024-12-30")))
    }

    @Test
    fun ignoringTheYearMatchesTheSameDaysOfEveryYearAcrossNewYear() {
        val filter = DateBasedFilter(now, -10..2, ignoreYear = true)
        assertTrue(filter.accepts(date("2019-12-30")))
        assertTrue(filter.accepts(date("2031-01-06")))
        assertFalse(filter.accepts(date("2019-06-30")))
    }
}
