/*
 * A translucent vertical pane that shows a file's EXIF entries in a collapsible list, under a
 * header row with an expand arrow and a map-pin button. Clicking the pane flips isExifExpanded,
 * whose setter animates the arrow, the list height and the pin together. show() installs a fresh
 * ExifListAdapter and records its coordinates. The pin is faded in only while coordinates are
 * known and the list is expanded, and both the setter and show() apply that rule. The expanded
 * state is not stored separately but read back from the list's visibility.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import android.support.media.ExifInterface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView

import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.android.Animations
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.LatLon
import sk.quabevan.photoframe.util.android.activity

class ExifPane(ctx: Context) : _LinearLayout(ctx) {
    /**
     * This runs only on a click, so it always comes after init has assigned the views it touches.
     * It is also handed to each adapter built in show().
     */
    private val toggleExpandedClickListener = View.OnClickListener {
        isExifExpanded = !isExifExpanded
    }

    /**
     * Starts false because the list is created GONE.
     */
    var isExifExpanded: Boolean
        get() = exifList.visibility == View.VISIBLE
        set(value) {
            if (value) {
                Animations.rotateTo(exifExpand, 180.0f)
                Animations.expand(exifList, dip(180))
            } else {
                Animations.rotateTo(exifExpand, 0.0f)
                Animations.collapse(exifList)
            }

            if (latlon != null && value)
                Animations.fadeIn(showInGoogleMap)
            else
                Animations.fadeOut(showInGoogleMap)
        }

    private val exifList: RecyclerView
    /**
     * These are lateinit because they are assigned inside the ankoView builder lambda, which the
     * compiler does not count as definite assignment.
     */
    private lateinit var exifExpand: ImageView
    private lateinit var showInGoogleMap: ImageView

    /**
     * Stays null until show() gets an adapter with a location, and while it is null the pin stays
     * hidden.
     */
    private var latlon: LatLon? = null

    init {
        backgroundResource = R.color.black_translucent

        orientation = LinearLayout.VERTICAL

        ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            exifExpand = imageView {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageResource = R.drawable.ic_expand_less_white_24dp
            }.lparams(matchParent, dip(40), 1.0f)

            showInGoogleMap = imageView {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageResource = R.drawable.ic_pin_drop_white_24dp
                setOnClickListener {
                    latlon?.showInGoogleMaps(activity)
                }
                visibility = View.GONE
            }.lparams(dip(48), dip(40))
        }.lparams(matchParent, context.dip(40))

        exifList = recyclerView {
            layoutManager = LinearLayoutManager(context)
            visibility = View.GONE
        }.lparams(matchParent, context.dip(160))

        setOnClickListener(toggleExpandedClickListener)
    }

    fun show(exif: ExifInterface?, file: IFileSystem.IFile, sourceName: String?) {
        val adapter = ExifListAdapter.create(exif, file, sourceName, toggleExpandedClickListener)
        exifList.adapter = adapter

        latlon = adapter.latLon

        if (latlon == null || !isExifExpanded)
            Animations.fadeOut(showInGoogleMap)
        else
            Animations.fadeIn(showInGoogleMap)
    }
}
