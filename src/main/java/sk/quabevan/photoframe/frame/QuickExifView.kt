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

/**
 * Shows quick data from Exif like filename, time taken and GPS location.
 *
 */
class QuickExifView(ctx: Context): _LinearLayout(ctx) {

    private val name: TextView
    private val takenAt: TextView
    private val location: TextView

    /**
     * The last file passed to show(). Late geocoding results for other files are checked against
     * it and dropped.
     */
    private var currentFile: IFileSystem.IFile? = null

    init {
        orientation = VERTICAL
        padding = dip(8)
        backgroundResource = R.drawable.black_rounded_transparent_bg_bottomleft

        name = textView {
            textColor = 253.gray.opaque
            textSize = 15f
            // Truncating at the start keeps the end of a long path, the file name, visible.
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
            // Blank rows are hidden so they take no space.
            visibility = if (text?.isNotBlank() ?: false) View.VISIBLE else View.GONE
        }
        takenAt.apply {
            text = exif?.createdAt?.date?.format() ?: ""
            visibility = if (text?.isNotBlank() ?: false) View.VISIBLE else View.GONE
        }
        location.apply {
            // Hidden until the lookup answers, so the previous photo's location never lingers and
            // photos without GPS show nothing.
            visibility = View.GONE
            exif?.latLon?.run {
                resolveToStreetName(this@QuickExifView.context) {

                    // The lookup is asynchronous. If show() ran again meanwhile, this result
                    // belongs to an older photo and is ignored.
                    if (currentFile == file) {
                        text = it?.toProvinceCountry() ?: ""
                        visibility = if (text?.isNotBlank() ?: false) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

}
