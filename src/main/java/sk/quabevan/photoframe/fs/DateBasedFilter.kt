/*
 * Decides whether a file date falls inside a day window around a time given by the now function,
 * optionally matching only the day and month. The time source, the window and the year flag are
 * written and read back through Externalizable in that order.
 */
package sk.quabevan.photoframe.fs

import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput
import java.util.Calendar
import java.util.Date
import kotlin.ranges.IntRange

data class DateBasedFilter(
    var now: () -> Date = { Date() },
    var dayRange: IntRange = IntRange(-60, 15),
    var ignoreYear: Boolean = true
) : Externalizable {

    override fun readExternal(`in`: ObjectInput) = `in`.run {
        now = `in`.readObject() as (() -> Date)
        // The bounds are read back in the order they were written: start, then endInclusive.
        dayRange = IntRange(`in`.readInt(), `in`.readInt())
        ignoreYear = `in`.readBoolean()
    }

    override fun writeExternal(out: ObjectOutput) = out.run {
        out.writeObject(now)
        out.writeInt(dayRange.start)
        out.writeInt(dayRange.endInclusive)
        out.writeBoolean(ignoreYear)
    }

    /**
     * @param fileDate modification date of the file
     */
    fun accepts(fileDate: Date): Boolean {
        val date = now()
        var dates = listOf(fileDate)
        if (ignoreYear) {
            // try the file's day and month in the previous, current and next year
            val calendar = Calendar.getInstance()
            calendar.time = date
            val year = calendar.get(Calendar.YEAR)
            dates = listOf(year - 1, year, year + 1).map {
                calendar.time = fileDate
                calendar.set(Calendar.YEAR, it)
                calendar.time
            }
        }
        val dayOffsets = dates.map {
            (it.time - date.time) / 1000 / 60 / 60 / 24
        }
        // For example, with -60..15 and ignoreYear, a photo taken years ago on a date 10 days
        // after today matches through its current-year copy.
        return dayOffsets.any { days: Long ->
            days >= dayRange.first && days <= dayRange.last
        }
    }
}
