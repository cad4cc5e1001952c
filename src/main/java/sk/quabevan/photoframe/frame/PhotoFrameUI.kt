/*
 * Builds the photo frame screen with Anko and keeps references to the views that other code shows,
 * hides or fills in. A debug strip sits above a FrameLayout that stacks its children in the order
 * they are added, so each later child draws over the earlier ones. The loading group and the
 * hidden "no photos" group come first, then the full-size photo view, then the optional clock and
 * quick EXIF view, the EXIF pane and the hidden warning text. The view fields are only set once
 * createView has run.
 */
package sk.quabevan.photoframe.frame

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.debugUI

/**
 * The lateinit fields throw UninitializedPropertyAccessException if they are read before
 * createView has built the hierarchy.
 */
class PhotoFrameUI : AnkoComponent<Activity> {
    lateinit var status: TextView
    lateinit var progressBar: LinearLayout
    lateinit var noPhotosFound: LinearLayout
    lateinit var noPhotosFoundCaption: TextView
    lateinit var noPhotosFoundText: TextView

    lateinit var image: RecentPhotosView
    /**
     * Stays null unless isShowPhotoEXIFSlideshow was true when createView ran, so callers have to
     * null-check it.
     */
    var exif: QuickExifView? = null
    lateinit var exifPane: ExifPane
    lateinit var warningText: TextView

    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        verticalLayout {
            // The debug strip is the first child of the outer vertical layout, so it sits above
            // the frame.
            debugUI().lparams(width= matchParent, height = wrapContent)
            frameLayout {
                verticalLayout {
                    // This field holds the container layout, not the ProgressBar widget, so hiding
                    // it also hides the status text below the spinner.
                    progressBar = this
                    progressBar {
                        isIndeterminate = true
                    }.lparams(width= matchParent, height = wrapContent){
                        gravity = Gravity.CENTER
                    }
                    status = textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                        padding = dip(8)
                        gravity = Gravity.CENTER
                    }.lparams(width= matchParent, height = wrapContent){
                    }
                }.lparams(width= matchParent, height = wrapContent){
                    gravity = Gravity.CENTER
                }
                verticalLayout {
                    // Starts GONE, so at first only the loading group is visible in the centre.
                    visibility = View.GONE
                    noPhotosFound = this
                    noPhotosFoundCaption = textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER
                    }.lparams(width= matchParent, height = wrapContent)
                    noPhotosFoundText = textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        setPadding(0, dip(16), 0,0)
                        gravity = Gravity.CENTER
                    }.lparams(width= matchParent, height = wrapContent)
                }.lparams(width= matchParent, height = wrapContent){
                    gravity = Gravity.CENTER
                }

                // Added after both centred groups, so it covers them once shown. INVISIBLE keeps
                // it measured but not drawn, and theme 0 adds no extra theme.
                image = ankoView({ ctx -> RecentPhotosView(ctx) }, theme = 0) {
                    visibility = View.INVISIBLE
                }.lparams(width= matchParent, height = matchParent)

                // The config is read only while the view is built, so changing it later does not
                // add or remove the clock. The clock is not kept in a field.
                if (App.config.isClock)
                    clock().lparams(width= wrapContent, height = wrapContent){
                        gravity = Gravity.BOTTOM or Gravity.RIGHT
                    }

                if (App.config.isShowPhotoEXIFSlideshow) {
                    exif = quickExifView().lparams(width=quickExifWidthPx(), height = wrapContent){
                        gravity = Gravity.BOTTOM or Gravity.LEFT
                    }
                }
                // Also aligned to the bottom and added after the quick EXIF view, so where the two
                // overlap this pane draws over it.
                exifPane = exifPane().lparams(width= matchParent, height = wrapContent){
                    gravity = Gravity.BOTTOM
                }


                // This is the last child, so it draws above everything else. It shows at most two
                // lines and cuts off the rest with an ellipsis.
                warningText = textView {
                    textSize = 16f
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    visibility = View.GONE
                    backgroundResource = R.drawable.black_semitransparent_bg
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    padding = dip(4)
                }.lparams(width= matchParent, height = wrapContent)
            }.lparams(width= matchParent, height = matchParent)
        }
    }

}
