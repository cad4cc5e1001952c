package sk.quabevan.photoframe.util.android

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

class GridAutofitLayoutManager(context: Context, val columnWidth: Int) : GridLayoutManager(context, 1) {
    init {
        require(columnWidth >= 1) { "Parameter columnWidth: invalid value $columnWidth: must be 1 or greater" }
    }

    /**
     * The span count is worked out once, on the first layout that is not a measuring pass (which may offer a
     * provisional width, e.g. a LinearLayout's baseline measure); later size changes keep it.
     */
    private var needsRecompute = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (needsRecompute) {
            // Horizontal grids lay columns out across the height.
            val widthInternal = if(orientation == GridLayoutManager.VERTICAL) {
                width - paddingRight - paddingLeft
            } else {
                height - paddingTop - paddingBottom
            }
            // For example, 1080 px usable with columnWidth 300 gives 3 spans; narrower than one
            // column still gives 1.
            spanCount = (widthInternal / columnWidth).coerceAtLeast(1)
            needsRecompute = state.isMeasuring
        }
        super.onLayoutChildren(recycler, state)
    }
}
