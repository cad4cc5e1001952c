package sk.quabevan.photoframe.frame

import android.location.Address
import android.view.View
import android.view.ViewManager
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.LocalDate

inline fun ViewManager.quickExifView(): QuickExifView = ankoView({ QuickExifView(it) }, theme = 0) {}

fun View.quickExifWidthPx(): Int {
    val marginPx = dip(200)
    val defaultWidthPx = context.resources.displayMetrics.widthPixels
    val maxWidthPercentage = App.config.exifWidgetMaxWidth / 100.0f
    val coerceIn = (defaultWidthPx - marginPx).coerceIn(dip(160)..dip(260 * maxWidthPercentage))
    LoggerFactory.getLogger(javaClass).debug("Display width px=${defaultWidthPx}, setting quick exif to $coerceIn")
    return coerceIn
}

fun LocalDate.format(): String = Calendar.getInstance().also { setTo(it) }.let { DateFormat.getDateInstance().format(it.time) }

fun Long.format(): String = Date(this).format()

fun Date.format(): String = DateFormat.getDateTimeInstance().format(this)

fun Address.toProvinceCountry(): String {
    return if (countryName.isNullOrBlank() || locality.isNullOrBlank()) {
        (0 .. maxAddressLineIndex).map { getAddressLine(it) }.joinToString()
    } else {
        "$locality, $countryName"
    }
}

fun formatFileName(absoluteFileName: String, isShowPhotoFileName: Boolean, pathFormat: PathFormat): String {
    var dirs = absoluteFileName.trim('/').split('/').filterNotBlank()
    if (dirs.size <= 1) {
        return absoluteFileName.trim('/')
    }
    dirs = when (pathFormat) {
        PathFormat.Blank -> dirs.takeLast(1)
        PathFormat.ParentOnly -> dirs.takeLast(2)
        else -> dirs
    }
    if (!isShowPhotoFileName) dirs = dirs.dropLast(1)
    return dirs.joinToString("/")
}
