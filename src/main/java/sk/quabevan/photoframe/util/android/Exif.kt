/*
 * Reads a location and a capture time from EXIF data. Date strings are parsed with
 * SimpleDateFormat into a Calendar and converted to the project's LocalDateTime. createdAt tries
 * three date tags in turn and returns null when none is present or parsing fails.
 */
package sk.quabevan.photoframe.util.android

import android.support.media.ExifInterface

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

import sk.quabevan.photoframe.util.LocalDateTime
import sk.quabevan.photoframe.util.toLocalDate
import sk.quabevan.photoframe.util.toLocalTime

val ExifInterface.latLon: LatLon?
    get() {
        val latLon = latLong
        return if (latLon != null) LatLon(latLon[0].toFloat(), latLon[1].toFloat()) else null
    }

/**
 * Turns any exception, not only ParseException, into null.
 */
fun parseExifDateTimeOrNull(exifDateTime: String): LocalDateTime? = try {
    parseExifDateTime(exifDateTime)
} catch (e: Exception) {
    null
}

@Throws(ParseException::class)
fun parseExifDateTime(exifDateTime: String): LocalDateTime {
    // The string is parsed and read back in the default time zone, so the wall-clock fields come
    // out as written.
    val f = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
    val date = f.parse(exifDateTime)
    val cal = Calendar.getInstance()
    cal.setTime(date)
    return LocalDateTime(cal.toLocalDate(), cal.toLocalTime())
}

val ExifInterface.createdAt: LocalDateTime?
    get() {
        // The order is original capture time, then digitisation time, then the general datetime
        // tag.
        var s: String? = getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
        if (s == null) s = getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
        if (s == null) s = getAttribute(ExifInterface.TAG_DATETIME)
        if (s == null) return null
        return parseExifDateTimeOrNull(s)
    }
