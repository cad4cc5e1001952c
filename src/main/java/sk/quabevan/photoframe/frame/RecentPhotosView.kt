/*
 * Full-screen frame that shows the slideshow in an image switcher and keeps the last five photos,
 * which can be browsed in a hidden view pager. nextPhoto shows each bitmap, saves it in a
 * five-slot round-robin buffer, records its metadata in a map keyed by the same id, drops map
 * entries for ids the buffer no longer lists, and then refreshes the pager adapter. Setting
 * isHistorySwipebackMode swaps which child is visible and rebuilds the adapter. historyNext and
 * historyPrev only work in that mode. Outside that mode a touch becomes a delayed click that fires
 * only if the finger is held down for lockScreenDelay.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewManager
import android.widget.ImageSwitcher
import com.flaviofaria.kenburnsview.KenBurnsView
import java.io.IOException
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.viewPager
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fsimpl.cache.CacheBitmapTransformer
import sk.quabevan.photoframe.util.android.activity
import sk.quabevan.photoframe.util.android.setImageBitmap

class RecentPhotosView(ctx: Context) : _FrameLayout(ctx) {
    /**
     * Called with the photo whose page is selected in the history pager.
     */
    var photoChangedListener: (RecentPhoto) -> Unit = {}

    private var clickListener = View.OnClickListener {}
    private val last5Photos = RoundRobinBitmaps(5)
    /**
     * Keyed by the same ids as last5Photos.photoIds and pruned to them after each add.
     */
    private val last5PhotosMap = LinkedHashMap<String, RecentPhoto>()
    val imageSwitcher: ImageSwitcher
    private val history: ViewPager
    /**
     * Milliseconds a touch must be held before the click listener fires.
     */
    var lockScreenDelay: Long = 1L

    init {
        imageSwitcher = slideshowImageSwitcher {}.lparams(matchParent, matchParent)

        history = viewPager().lparams(matchParent, matchParent)
        history.visibility = View.GONE
        history.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The page position is used as an index into photoIds, and !! throws if that id
                // has no entry in the map.
                val photoId = last5Photos.photoIds[position]
                val photo = last5PhotosMap[photoId]!!
                log.debug("Selected photo $photoId: $photo")
                photoChangedListener(photo)
            }
        })
    }

    /**
     * The listener is only stored and not passed to the superclass, so it is called only through
     * the delayed runnable. A null listener becomes a no-op.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener ?: View.OnClickListener {}
    }

    /**
     * Kept as one instance so that removeCallbacks can cancel the exact runnable that was posted.
     */
    private val doClickRunnable = Runnable { clickListener.onClick(this) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isHistorySwipebackMode) {
            return super.onTouchEvent(event)
        }

        // Returning true on DOWN is what lets this view receive the UP event. With lockScreenDelay
        // 1000, a release at 400 ms removes the pending click, while holding for a full second
        // lets it fire.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            handler.postDelayed(doClickRunnable, lockScreenDelay)
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            handler.removeCallbacks(doClickRunnable)
            return true
        }

        return super.onTouchEvent(event)
    }

    fun nextPhoto(image: Image, id: String) {
        val bitmap = image.image
        val localFile = image.localFile.localCache

        // The transition is applied before the bitmap is set, so this change uses the configured
        // effect and duration.
        App.config.slideshowTransitionEffect.apply(imageSwitcher, App.config.slideshowTransitionDuration)
        imageSwitcher.setImageBitmap(bitmap)

        try {
            val file = last5Photos.add(bitmap, localFile, id, CacheBitmapTransformer.getMaxSize(activity))
            last5PhotosMap[id] = RecentPhoto(file, image.localFile, image.exif)
            // Removes ids that the buffer evicted, so the map never holds more entries than the
            // buffer.
            last5PhotosMap.keys.retainAll(last5Photos.photoIds)
        } catch (e: IOException) {
            log.error("IO Error adding a photo to last5: $e", e)
            App.toast("IO error while adding a photo to the recent photos: $e")
        }
        updateAdapter()
    }

    private fun updateAdapter() {
        // In history mode the adapter is rebuilt on every call and jumps to the last index, size -
        // 1. Outside that mode an empty adapter is set only if one is not already in place.
        if (isHistorySwipebackMode) {
            history.adapter = ImageAdapter(context, clickListener, last5Photos)
            history.currentItem = last5Photos.size - 1
        } else if (history.adapter !is EmptyPagerAdapter) {
            history.adapter = EmptyPagerAdapter()
        }
        log.info("Set adapter to ${history.adapter}, current item ${history.currentItem}")
    }

    var isHistorySwipebackMode: Boolean
        get() = history.visibility == View.VISIBLE
        set(value) {
            log.debug("Setting isHistorySwipebackMode to $value")
            if (value) {
                imageSwitcher.visibility = View.GONE
                history.visibility = View.VISIBLE
            } else {
                imageSwitcher.visibility = View.VISIBLE
                history.visibility = View.GONE
            }
            updateAdapter()
        }

    fun historyNext() {
        check(isHistorySwipebackMode) { "Not in history swipeback mode" }
        // Stops at the last page: with a count of 5, item 4 does not move.
        if (history.currentItem < history.adapter!!.count - 1) {
            history.setCurrentItem(history.currentItem + 1, true)
        }
    }

    fun historyPrev() {
        check(isHistorySwipebackMode) { "Not in history swipeback mode" }
        if (history.currentItem > 0) {
            history.setCurrentItem(history.currentItem - 1, true)
        }
    }

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(RecentPhotosView::class.java)
    }
}

/**
 * Anko DSL builder, so this view can be declared inside layout blocks.
 */
fun ViewManager.recentPhotosView(init: RecentPhotosView.() -> Unit): RecentPhotosView = ankoView({ RecentPhotosView(it) }, theme = 0) {
    init()
}

fun ViewManager.kenBurnsView(init: KenBurnsView.() -> Unit): KenBurnsView = ankoView({ KenBurnsView(it) }, theme = 0) {
    init()
}
