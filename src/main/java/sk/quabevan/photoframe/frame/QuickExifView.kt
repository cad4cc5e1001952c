/*
 * Draws a vertical overlay with three single-line texts: the photo path, the EXIF capture date and
 * a place name. The show method fills them and hides any text left blank. It resolves the GPS
 * position asynchronously and checks currentFile so that a late reply cannot overwrite a newer
 * photo. Helpers size the overlay, format dates and addresses, and shorten paths.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import android.support.media.ExifInterface
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.android.createdAt
import sk.quabevan.photoframe.util.android.latLon
import android.location.Address
import android.view.ViewManager
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.custom.ankoView
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.photoframe.util.LocalDate

/**
 * Shows quick data from Exif like filename, time taken and GPS location.
 *
 */
class QuickExifView(ctx: Context): _LinearLayout(ctx) {

    private val name: TextView
    private val takenAt: TextView
    private val location: TextView

    /**
     * Last file passed to show, compared in the geocoding callback to drop stale results.
     */
    private var currentFile: IFileSystem.IFile? = null

    init {
        orientation = VERTICAL
        padding = dip(8)
        backgroundResource = R.drawable.black_rounded_transparent_bg_bottomleft

        name = textView {
            textColor = 253.gray.opaque
            textSize = 15f
            // Ellipsizing at the start keeps the end of a long path visible, which is where the
            // file name sits.
            ellipsize = TextUtils.TruncateAt.START
            singleLine = true
        }.lparams(matchParent, wrapContent)

        takenAt = textView {
            textColor = 221.gray.opaque
            textSize = 13f
            ellipsize = TextUtils.TruncateAt.END
            singleLine = true
        }.lparams(matchParent, wrapContent)

        location = textView {
            textColor = 221.gray.opaque
            textSize = 13f
            ellipsize = TextUtils.TruncateAt.END
            singleLine = true
        }
    }

    fun show(exif: ExifInterface?, file: IFileSystem.IFile) {
        currentFile = file

        name.apply {
            text = formatFileName(file.absoluteFileName, App.getConfig().isShowPhotoFileName, App.getConfig().photoPathFormat)
            visibility = if (text?.isNotBlank() ?: false) View.VISIBLE else View.GONE
        }
        takenAt.apply {
            text = exif?.createdAt?.date?.format() ?: ""
            visibility = if (text?.isNotBlank() ?: false) View.VISIBLE else View.GONE
        }
        location.apply {
            // Stays hidden when the EXIF data has no position or the resolved text is blank.
            visibility = View.GONE
            exif?.latLon?.run {
                resolveToStreetName(this@QuickExifView.context) {

                    // The reply may arrive after show was called for another file; it is then
                    // ignored.
                    if (currentFile == file) {
                        text = it?.toProvinceCountry() ?: ""
                        visibility = if (text?.isNotBlank() ?: false) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

}

inline fun ViewManager.quickExifView(): QuickExifView = ankoView({ QuickExifView(it) }, theme = 0) {}

/**
 * Screen width minus 200dp, clamped between 160dp and 260dp scaled by exifWidgetMaxWidth percent.
 * For example, a 1080px screen at density 2 with the setting at 100 gives 680, clamped to
 * 320..520, so 520px.
 */
fun View.quickExifWidthPx(): Int {
    val marginPx = dip(200)
    val defaultWidthPx = context.resources.displayMetrics.widthPixels
    val maxWidthPercentage = App.config.exifWidgetMaxWidth / 100.0f
    val widthPx = (defaultWidthPx - marginPx).coerceIn(dip(160)..dip(260 * maxWidthPercentage))
    LoggerFactory.getLogger(javaClass).debug("Display width px=${defaultWidthPx}, setting quick exif to $widthPx")
    return widthPx
}

/**
 * Date only, in the default locale format, read through a Calendar set from this LocalDate.
 */
fun LocalDate.format(): String = Calendar.getInstance().also { setTo(it) }.let { DateFormat.getDateInstance().format(it.time) }

/**
 * Treats the number as epoch milliseconds.
 */
fun Long.format(): String = Date(this).format()

fun Date.format(): String = DateFormat.getDateTimeInstance().format(this)

/**
 * Falls back to joining every address line with commas; this yields an empty string when there are
 * no lines.
 */
fun Address.toProvinceCountry(): String {
    return if (countryName.isNullOrBlank() || locality.isNullOrBlank()) {
        (0 .. maxAddressLineIndex).map { getAddressLine(it) }.joinToString()
    } else {
        "$locality, $countryName"
    }
}

/**
 * For example, with '/a/b/c.jpg', ParentOnly gives 'b/c.jpg', or 'b' when names are hidden. Blank
 * gives 'c.jpg', or an empty string when names are hidden.
 */
fun formatFileName(absoluteFileName: String, isShowPhotoFileName: Boolean, pathFormat: PathFormat): String {
    var dirs = absoluteFileName.trim('/').split('/').filterNotBlank()
    // Paths of at most one segment return trimmed, ignoring both settings.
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
