/*
 * Supplies a RecyclerView with caption and value rows that describe one photo: its name, path and
 * source, chosen EXIF fields, and the file's modification time. create fills two lists in display
 * order, onBindViewHolder reads them by position, and every row's click goes to the one listener
 * passed in. latLon is kept so callers can read the photo's coordinates after the adapter is
 * built.
 */
package sk.quabevan.photoframe.frame

import android.support.media.ExifInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.android.LatLon
import sk.quabevan.photoframe.util.android.createdAt
import sk.quabevan.photoframe.util.android.latLon

internal class ExifListAdapter private constructor(private val clickListener: View.OnClickListener, private val exif: ExifInterface?)
    : RecyclerView.Adapter<ExifListAdapter.ExifItemViewHolder>() {
    /**
     * captions and texts are parallel lists. Every add appends to both, so an index always pairs a
     * caption with its value.
     */
    private val captions = ArrayList<String>()
    private val texts = ArrayList<String>()
    var latLon: LatLon? = null

    inner class ExifItemViewHolder(val view: ExifListItem) : RecyclerView.ViewHolder(view), View.OnClickListener {
        fun show(caption: String, text: String) {
            view.caption.text = caption
            view.text.text = text
        }

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            clickListener.onClick(v)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExifItemViewHolder {
        return ExifItemViewHolder(ExifListItem(parent.context))
    }

    override fun onBindViewHolder(holder: ExifItemViewHolder, position: Int) {
        val c = captions[position]
        val t = texts[position]
        holder.show(c, t)
    }

    override fun getItemCount(): Int {
        return captions.size
    }

    /**
     * Unlike add, this keeps a missing value as an empty string rather than "?".
     */
    private fun addPossibleBlank(caption: String, text: String?) {
        captions.add(caption)
        texts.add(if (text.isNullOrBlank()) "" else text!!)
    }

    /**
     * Null and blank parts are dropped and the rest are joined with spaces. A make of "Canon" with
     * a null model gives "Canon", and two missing parts give "?".
     */
    private fun add(caption: String, vararg text: String?) {
        val joinedText = text.filter { !it.isNullOrBlank() }.joinToString(" ")
        captions.add(caption)
        texts.add(if (joinedText.isNullOrBlank()) "?" else joinedText)
    }

    /**
     * Only valid when exif exists. create calls it only inside its exif != null branch.
     */
    private fun addExif(caption: String, key: String) {
        check(exif != null) { "Invalid state: exif data not present" }
        add(caption, exif!!.getAttribute(key))
    }

    companion object {
        @JvmStatic
        fun create(exif: ExifInterface?, file: IFileSystem.IFile, sourceName: String?, clickListener: View.OnClickListener) = ExifListAdapter(clickListener, exif).apply {
            add("Photo", file.name)
            val absolutePath = file.absolutePath
            if (absolutePath.isNotBlank()) addPossibleBlank("Location", absolutePath)
            sourceName?.let { add("Source", it) }
            if (exif != null) {
                add("Captured at", exif.createdAt?.toString())
                add("Camera", exif.getAttribute(ExifInterface.TAG_MAKE), exif.getAttribute(ExifInterface.TAG_MODEL))
                addExif("Flash", ExifInterface.TAG_FLASH)
                latLon = exif.latLon
                latLon?.let { latLon ->
                    var value = "${latLon.lat},${latLon.lon}"
                    // Double.MIN_VALUE is the default, so an unchanged result means there is no
                    // altitude and the suffix is left out.
                    if (exif.getAltitude(Double.MIN_VALUE) != Double.MIN_VALUE) value += " altitude: ${exif.getAltitude(0.0)}"
                    add("Place", value)
                }
                addExif("Exposure Time", ExifInterface.TAG_EXPOSURE_TIME)
                addExif("Aperture", ExifInterface.TAG_APERTURE_VALUE)
                addExif("ISO", ExifInterface.TAG_ISO_SPEED_RATINGS)
                // A missing tag gives -1 and shows "?". 0 shows Automatic and any other value
                // shows Manual.
                val white = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1)
                val wb = when {
                    white < 0 -> "?"
                    white == 0 -> "Automatic"
                    else -> "Manual"
                }
                add("White Balance", wb)
                addExif("Focal Length", ExifInterface.TAG_FOCAL_LENGTH)
            }
            // A value of 0 is shown as DIR, a negative value as "?", and any positive value is
            // formatted.
            add("FS Last Modified", when {
                file.lastModified > -1 -> when {
                    file.lastModified == 0L -> "DIR"
                    else -> file.lastModified.format()
                }
                else -> "?"
            })
        }
    }
}
