// Stand-in for the Anko library (org.jetbrains.anko), written from this app's calls only:
// sizes, colours, write-only view properties and system services.
package org.jetbrains.anko

import android.app.ActivityManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

/**
 * Size constants, dp conversion, colour helpers, write-only view properties and system-service
 * getters for the layout DSL.
 */
const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** [value] dp in pixels. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun AnkoContext<*>.dip(value: Int): Int = ctx.dip(value)

/** The grey 0xRRGGBB whose three channels are this byte. */
val Int.gray: Int get() = this or (this shl 8) or (this shl 16)
/** This colour with full alpha. */
val Int.opaque: Int get() = this or 0xff000000.toInt()

/**
 * Reading these properties compiles here and throws UnsupportedOperationException, while Anko
 * deprecates their getters at error level, so reads fail to compile.
 */
private fun noGetter(): Nothing = throw UnsupportedOperationException("This property has no getter")

var View.backgroundColor: Int
    get() = noGetter()
    set(v) = setBackgroundColor(v)
var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)
var View.padding: Int
    get() = noGetter()
    set(v) = setPadding(v, v, v, v)
var View.horizontalPadding: Int
    get() = noGetter()
    set(v) = setPadding(v, paddingTop, v, paddingBottom)
var View.topPadding: Int
    get() = noGetter()
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)
var View.bottomPadding: Int
    get() = noGetter()
    set(v) = setPadding(paddingLeft, paddingTop, paddingRight, v)
var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(v) = setMargins(v, v, v, v)

var TextView.textColor: Int
    get() = noGetter()
    set(v) = setTextColor(v)
var TextView.singleLine: Boolean
    get() = noGetter()
    set(v) = setSingleLine(v)
var TextView.lines: Int
    get() = noGetter()
    set(v) = setLines(v)
var TextView.textResource: Int
    get() = noGetter()
    set(v) = setText(v)
var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)

val Context.windowManager: WindowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
val Context.activityManager: ActivityManager get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
