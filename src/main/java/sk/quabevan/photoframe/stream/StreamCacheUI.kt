/*
 * Builds one horizontal row with a slideshow button on the left and two stacked single-line labels
 * beside it, then fills the labels from cache statistics. createView must run before show, because
 * show writes to the lateinit views that createView assigns; calling show first throws
 * UninitializedPropertyAccessException. Each call to show replaces the button's click listener, so
 * the button always starts a slideshow for the stream passed in the most recent call.
 */
package sk.quabevan.photoframe.stream

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.util.toHumanReadableFileSize
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.activity
import sk.quabevan.photoframe.util.android.hint
import sk.quabevan.photoframe.util.android.imageButton2

class StreamCacheUI : AnkoComponent<Context> {

    lateinit var slideshowFromCache: ImageView
    lateinit var cacheCaption: TextView
    lateinit var cacheText: TextView

    override fun createView(ui: AnkoContext<Context>) = ui.run {
        ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            val hPadding = dip(16)
            val vPadding = dip(8)
            // The row has no left padding because the image button carries its own 8dp padding on
            // every side; the right side gets 16dp and the top and bottom get 8dp each.
            setPadding(0, vPadding, hPadding, vPadding)

            slideshowFromCache = imageButton2(R.drawable.ic_slideshow_white_24dp) {
                val padding = dip(8)
                setPadding(padding, padding, padding, padding)
                setColorFilter(ContextCompat.getColor(context, R.color.ic_action))
                hint("Endlessly cycle all cached photos - works offline")
            }.lparams(dip(52), dip(48))

            verticalLayout {
                cacheCaption = textView {
                    singleLine = true
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams(matchParent, wrapContent)

                cacheText = textView {
                    singleLine = true
                    textSize = 14f
                    textColor = Color.BLACK
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, wrapContent, weight = 1f) {
                // Centers the label column vertically within the row.
                gravity = Gravity.CENTER_VERTICAL
            }
        }
    }

    fun show(cacheStats: StreamSource.CacheStats, stream: StreamSource) {
        // usagePercent is shown exactly as CacheStats provides it, with no rounding or clamping
        // here.
        cacheCaption.text = "Cache: ${cacheStats.usagePercent}% used"
        // The second line reads as used size, slash, maximum size, comma and file count, with both
        // sizes formatted by toHumanReadableFileSize.
        cacheText.text = "${cacheStats.totalSizeBytes.toHumanReadableFileSize()}" +
                "/${cacheStats.maxCacheSize.toHumanReadableFileSize()}" +
                ", ${cacheStats.cachedFiles} image(s)"

        // The listener captures the stream from this call, so the slideshow's source list holds
        // only that one stream.
        slideshowFromCache.setOnClickListener {
            PhotoFrameActivity.launch(slideshowFromCache.activity, SlideshowConfig(
                    StreamSource.SList.of(stream),
                    true,
                    false,
                    true
            ))
        }
    }
}
