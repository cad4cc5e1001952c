package sk.quabevan.photoframe.frame

import android.support.v4.view.PagerAdapter
import android.view.View

/**
 * Shows no pages; set on the history pager while not in history mode.
 */
class EmptyPagerAdapter : PagerAdapter() {
    override fun getCount(): Int = 0

    override fun isViewFromObject(view: View, obj: Any): Boolean = false
}
