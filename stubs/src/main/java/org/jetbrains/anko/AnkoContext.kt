// Stand-in for the Anko library (org.jetbrains.anko), written from this app's calls only:
// UI components, the context that receives their root view, and Context.UI.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/** A piece of UI whose root view is built into [AnkoContext]. */
interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

/** A [ViewManager] that takes exactly one view, the root of the UI built in it. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) = throw UnsupportedOperationException()
    override fun removeView(view: View) = throw UnsupportedOperationException()

    companion object {
        fun create(ctx: Context, setContentView: Boolean = false): AnkoContext<Context> =
            AnkoContextImpl(ctx, ctx, setContentView)
    }
}

/** Keeps the root view; with [setContentView] it also becomes the content view of the activity [ctx]. */
open class AnkoContextImpl<T>(override val ctx: Context, override val owner: T, private val setContentView: Boolean) : AnkoContext<T> {
    override lateinit var view: View
        protected set

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        check(!this::view.isInitialized) { "$this already has its root view" }
        this.view = view
        if (setContentView) (ctx as Activity).setContentView(view)
    }
}

/** Builds this component's view and sets it as the activity's content view. */
fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View =
    createView(AnkoContextImpl(activity, activity, true))

/** Builds views with [init] in a new context of this Context; the root is not attached anywhere. */
inline fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> =
    AnkoContextImpl(this, this, false).apply(init)
