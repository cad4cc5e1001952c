/*
 * Extension helpers that read Calendar fields into LocalDate and LocalTime, and turn a day count
 * into a Duration.
 */
package sk.quabevan.photoframe.util

import java.util.Calendar

fun Calendar.toLocalTime(): LocalTime = LocalTime(
    get(Calendar.HOUR_OF_DAY),
    get(Calendar.MINUTE),
    get(Calendar.SECOND)
)

/**
 * The Long literal keeps the product from overflowing Int, so 2.days gives 172,800,000 ms.
 */
val Int.days get() = Duration(this * 86400000L)

fun Calendar.toLocalDate(): LocalDate = LocalDate(
    get(Calendar.YEAR),
    get(Calendar.MONTH) + 1,
    get(Calendar.DAY_OF_MONTH)
)
