/*
 * Helpers for strings, files, streams and dates. File copying removes a partly written target and
 * rethrows, and I/O errors that mean "missing file" are turned into FileNotFoundException. Date
 * text is tried against fixed SimpleDateFormat patterns chosen from its shape. Parsing is strict,
 * so the wrong pattern fails rather than rolling over fields. DLNA dates that match no DLNA shape
 * fall back to the ISO 8601 parser.
 */
@file:JvmName("UtilsKt")

package sk.quabevan.photoframe.util

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern
import kotlin.io.NoSuchFileException

import org.slf4j.LoggerFactory

import sk.quabevan.android.rmrf

/**
 * Each of these characters is replaced in turn by replaceIllegalFat32CharsWith.
 */
private val reservedChars = "|\\?*<\":>+[]/'%#"

/**
 * Dates with '0' in place of the separators, e.g. "2002006007T14:38:00.000"; setting indexes 4 and
 * 7 to '-' gives "2002-06-07T14:38:00.000".
 */
private val zeroSeparatedDateFormat = Regex("\\d{4}0\\d{2}0\\d{2}T\\d{2}:\\d{2}:\\d{2}.\\d{3}")

/**
 * f may return any value; its string form is appended, so returning "" drops the character.
 */
inline fun String.mapJoin(f: (Char) -> Any): String {
    val builder = StringBuilder(length)
    for (i in 0 until length) {
        builder.append(f(this[i]))
    }
    return builder.toString()
}

/**
 * Only '?' and '*' become wildcards; every other char is quoted, so "*.jpg" matches a literal dot.
 */
fun String.globToPattern(caseInsensitive: Boolean = false) = mapJoin {
    when (it) {
        '?' -> "."
        '*' -> ".*"
        else -> Pattern.quote(it.toString())
    }
}.let { if (caseInsensitive) Regex(it, RegexOption.IGNORE_CASE) else Regex(it) }

/**
 * Catches every Throwable, Errors included, and only logs it at info level.
 */
fun Closeable.closeQuietly() = try {
    this.close()
} catch (e: Throwable) {
    LoggerFactory.getLogger(javaClass).info("Failed to close $this", e)
}

fun String.replaceIllegalFat32CharsWith(replacement: String): String {
    var self = this
    for (char in reservedChars) {
        self = self.replace(char.toString(), replacement)
    }
    return self
}

/**
 * Whitespace check comes first, so a tab becomes '_'; other chars below 0x20 or above 0x7FFF are
 * dropped.
 */
fun String.sanitizeFileName() = replaceIllegalFat32CharsWith("_").mapJoin {
    // remove whitespaces and control chars
    if (it.isWhitespace()) '_'
    else if (it.toInt() <= 0x7FFF && it.toInt() >= 0x20) it
    else ""
}

fun InputStream.copyTo(file: File) {
        fixingFileNotFound {
            try {
                // The argument is an OutputStream, so this calls the library stream copy, not this
                // extension.
                FileOutputStream(file).use { copyTo(it) }
            } catch (e: Throwable) {
                try {
                    // Cleanup failure is attached as suppressed so the original error is the one
                    // rethrown.
                    file.rmrf()
                } catch (e2: Throwable) {
                    e.addSuppressed(e2)
                }
                throw e
            }
        }
}

fun URL.downloadTo(file: File) = openStream().use { it.copyTo(file) }

fun <T> fixingFileNotFound(block: () -> T): T = try {
    block()
} catch (e: IOException) {
    // The original exception is kept as the cause.
    if (e.isFileNotFound() && e !is FileNotFoundException) throw FileNotFoundException(e.message).initCause(e)
    else throw e
}

/**
 * Reads the first two bytes big-endian and compares them to the JPEG start marker; a file shorter
 * than two bytes throws EOFException.
 */
fun File.probeIsJpeg() =
        //check header
        FileInputStream(this).use { DataInputStream(it).readShort() == 0xffD8.toShort() }

/**
 * Decimal units and integer division, so 1,500,000 gives "1 mb".
 */
fun Long.toHumanReadableFileSize() = if (this >= 1000000000)
    "${(this / 1000000000)} gb"
else if (this >= 1000000) "${(this / 1000000)} mb"
else if (this >= 1000) "${(this / 1000)} kb"
else "$this  b"

/**
 * Parse ISO8601 date.
 */
fun String.parseIso8601Date(): Date {
    val endsWithZ = endsWith("Z")
    // A trailing Z becomes "+0000" so the Z pattern can parse it.
    var ret = if (endsWithZ) {
        dropLast(1) + "+0000"
    } else this
    val indexOfT = ret.indexOf('T')
    val containsT = indexOfT >= 0
    // The sign is looked for only after 'T', so the hyphens in the date are not taken for an
    // offset.
    val indexOfSign = (if (containsT) ret.findAnyOf(setOf("+", "-"), indexOfT) else null)?.first ?: -1
    val containsSign = indexOfSign >= 0
    if (containsSign) {
        // A short offset such as "+02" is padded to "+0200".
        if (ret.length - indexOfSign < 5) {
            ret += "00";
        }
        val indexOfColon = ret.indexOf(':', indexOfSign)
        // Only the offset colon is found here, since the time's colons come before the sign:
        // "+02:00" becomes "+0200".
        if (indexOfColon >= 0) ret = ret.filterIndexed { index, _ -> index != indexOfColon }
    }
    // contains('-') checks the original text; "20020605T143800+0000" takes the last branch.
    return if (containsSign && contains('-')) {
        ret.parseDate("yyyy-MM-dd'T'HH:mm:ssZ")
    } else if (contains('-') && containsT) {
        ret.parseDate("yyyy-MM-dd'T'HH:mm:ss")
    } else if (contains('-')) {
        ret.parseDate("yyyy-MM-dd")
    } else {
        ret.parseDate("yyyyMMdd'T'HHmmssZ")
    }
}

fun String.parseDlnaDate(): Date? {
    if (isBlank() || this == "0") return null
    // Year only: 1 January at 00:00:00.000 in the default time zone.
    if (length <= 4) {
        //year only, e.g. date="2002"
        val cal = Calendar.getInstance()
        cal.year = toInt()
        cal.month = 1
        cal.day = 1
        cal.hour = 0
        cal.minute = 0
        cal.second = 0
        cal.milli = 0
        return Date(cal.timeInMillis)
    }
    if (zeroSeparatedDateFormat.matches(this)) {
        return replaceRange(4..4, "-").replaceRange(7..7, "-").parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }
    val containsT = indexOf('T') >= 0
    try {
        // Any '.' selects this pattern.
        return if (contains('.')) {
            //e.g. 05.06.2002T14:38
            replace('-', '0').parseDate("MM.dd.yyyy'T'HH:mm")
        } else if (containsT && length == 16) {
            // Sixteen characters fits "2002-06-05T14:38", which has no seconds.
            parseDate("yyyy-MM-dd'T'HH:mm")
        } else {
            parseIso8601Date()
        }
    } catch(e: ParseException) {
        // Only a ParseException from these branches is logged and turned into null.
        LoggerFactory.getLogger(MiscUtils::class.java).warn(
                "Failed to parse date $this", e)
        return null
    }
}

private fun String.parseDate(format: String): Date {
    // A new formatter is made on each call, using the default locale and time zone.
    val dateFormat = SimpleDateFormat(format)
    //ensure we don't use invalid month, day etc, fallback to another matcher
    dateFormat.isLenient = false
    return dateFormat.parse(this)
}

/**
 * Shortcut for getting year.
 */
var Calendar.year: Int
    get() = get(Calendar.YEAR)
    set(value) = set(Calendar.YEAR, value)

/**
 * Shortcut for getting month, 1st based.
 */
var Calendar.month: Int
    get() = get(Calendar.MONTH) + 1
    set(value) = set(Calendar.MONTH, value - 1)

/**
 * Shortcut for getting day of month.
 */
var Calendar.day: Int
    get() = get(Calendar.DAY_OF_MONTH)
    set(value) = set(Calendar.DAY_OF_MONTH, value)

/**
 * Shortcut for getting hour of day.
 */
var Calendar.hour: Int
    get() = get(Calendar.HOUR_OF_DAY)
    set(value) = set(Calendar.HOUR_OF_DAY, value)

/**
 * Shortcut for getting minute of hour.
 */
var Calendar.minute: Int
    get() = get(Calendar.MINUTE)
    set(value) = set(Calendar.MINUTE, value)

/**
 * Shortcut for getting second of minute.
 */
var Calendar.second: Int
    get() = get(Calendar.SECOND)
    set(value) = set(Calendar.SECOND, value)

/**
 * Shortcut for getting millisecond of second.
 */
var Calendar.milli: Int
    get() = get(Calendar.MILLISECOND)
    set(value) = set(Calendar.MILLISECOND, value)

/**
 * "ENOENT" in the message of any IOException also counts as a missing file.
 */
fun Exception.isFileNotFound(): Boolean =
        this is FileNotFoundException
                || this is NoSuchFileException
                || (this is IOException && ((message ?: "").contains("ENOENT")))
