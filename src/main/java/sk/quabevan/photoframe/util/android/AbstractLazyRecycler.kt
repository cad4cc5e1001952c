/*
 * Stacks a RecyclerView, a centred progress spinner and a centred text view in one FrameLayout,
 * and shows one of the three at a time. updateVisibility chooses among them in a fixed order:
 * error text first, then the spinner while there is no adapter or the view is indeterminate, then
 * the empty text when the adapter has no items, and otherwise the list. Setting the adapter clears
 * any error, moves the data observer from the old adapter to the new one, and ends the
 * indeterminate state. The observer then re-runs that choice on every adapter change, so the view
 * switches between empty text and list as items come and go.
 */
package sk.quabevan.photoframe.util.android

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

open class AbstractLazyRecycler : FrameLayout {
    protected val recycler: RecyclerView
    private val waiting: ProgressBar
    protected val noResults: TextView
    /**
     * Changing this does not refresh the display by itself; the new text appears on the next
     * updateVisibility call.
     */
    protected var emptyText: String = "No Results"
    /**
     * While non-null, this wins over every other state; only assigning the adapter clears it.
     */
    private var error: String? = null
    /**
     * While true, the spinner shows even if the adapter has items; the setter re-runs the
     * visibility choice straight away.
     */
    protected var indeterminate: Boolean = true
        set(value) {
            field = value
            updateVisibility()
        }

    init {
        recycler = recyclerView {
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
            setHasFixedSize(true)
        }
        waiting = progressBar {
            layoutParams = FrameLayout.LayoutParams(dip(48), dip(48), Gravity.CENTER)
            isIndeterminate = true
        }
        noResults = textView {
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.CENTER)
        }
        // No adapter exists yet, so the view starts out showing the spinner; the observer field is
        // declared later but is not touched on this path.
        updateVisibility()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Reading this before a layout manager has been set throws, so subclasses must assign it
     * first.
     */
    protected var layoutManager: RecyclerView.LayoutManager
        get() = recycler.layoutManager!!
        set(value) { recycler.layoutManager = value }

    /**
     * The error stays on screen until the next adapter assignment.
     */
    protected fun showError(error: String) {
        this.error = error
        updateVisibility()
    }

    private fun updateVisibility() {
        if (error != null) {
            recycler.visibility = View.GONE
            waiting.visibility = View.GONE
            noResults.visibility = View.VISIBLE
            noResults.setText(error)
        } else if (adapter == null || indeterminate) {
            recycler.visibility = View.GONE
            waiting.visibility = View.VISIBLE
            noResults.visibility = View.GONE
        } else if (adapter!!.itemCount <= 0) {
            recycler.visibility = View.GONE
            waiting.visibility = View.GONE
            noResults.visibility = View.VISIBLE
            noResults.setText(emptyText)
        } else {
            recycler.visibility = View.VISIBLE
            waiting.visibility = View.GONE
            noResults.visibility = View.GONE
        }
    }

    /**
     * Every notification re-runs the visibility choice, including moves and payload changes.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) { updateVisibility() }
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { updateVisibility() }
        override fun onChanged() { updateVisibility() }
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { updateVisibility() }
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { updateVisibility() }
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { updateVisibility() }
    }

    protected var adapter: RecyclerView.Adapter<*>?
        get() = recycler.adapter
        set(value) {
            error = null
            // Unregistering first stops the replaced adapter from going on toggling this view.
            recycler.adapter?.unregisterAdapterDataObserver(adapterDataObserver)
            recycler.adapter = value
            value?.registerAdapterDataObserver(adapterDataObserver)
            // Assigning null leaves indeterminate as it is, but the null-adapter branch shows the
            // spinner anyway.
            if (value != null) indeterminate = false
            updateVisibility()
        }
}
