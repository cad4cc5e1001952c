/*
 * A ViewPager adapter that gives each page a zoomable TouchImageView and fills it asynchronously
 * from RoundRobinBitmaps.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.ortiz.touchview.TouchImageView

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.android.ui

internal class ImageAdapter(private val context: Context,
                            private val clickListener: View.OnClickListener,
                            private val images: RoundRobinBitmaps) : PagerAdapter() {
    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(ImageAdapter::class.java)
    }

    override fun getCount(): Int {
        return images.size
    }

    /**
     * The view is added and returned at once, still empty. The bitmap is loaded on the app's
     * loader and then set on the UI thread, so pages appear before their images arrive.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = TouchImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener(clickListener)
        }

        App.get().loader.submit {
            try {
                val bitmap = images.load(position)
                ui { view.setImageBitmap(bitmap) }
            } catch (e: Throwable) {
                log.error("Failed to load image at $position", e)
            }
        }

        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The view itself is the page key, which is why isViewFromObject compares by identity and
        // destroyItem casts the key back to View.
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun toString(): String {
        return "ImageAdapter(images=$images)"
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
