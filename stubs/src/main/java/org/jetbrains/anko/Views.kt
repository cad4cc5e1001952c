// Stand-in for the Anko library (org.jetbrains.anko), written from this app's calls only:
// view factories that create a view in the parent's context, run init on it and add it to the parent.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView as customAnkoView

/** The same as org.jetbrains.anko.custom.ankoView, for callers that only import org.jetbrains.anko.*. */
inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T =
    customAnkoView(factory, theme, init)

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView(::_LinearLayout, 0) {
        orientation = LinearLayout.VERTICAL
        init()
    }

/** A vertical layout that becomes this activity's content view. */
inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    AnkoContextImpl(this, this, true).verticalLayout(init)

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit): FrameLayout = ankoView(::_FrameLayout, 0, init)

inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit): ScrollView = ankoView(::_ScrollView, 0, init)

inline fun ViewManager.imageSwitcher(init: _ImageSwitcher.() -> Unit): ImageSwitcher = ankoView(::_ImageSwitcher, 0, init)

inline fun ViewManager.textView(text: CharSequence? = null, init: TextView.() -> Unit = {}): TextView =
    ankoView(::TextView, 0) {
        if (text != null) this.text = text
        init()
    }

inline fun ViewManager.button(text: CharSequence? = null, init: Button.() -> Unit = {}): Button =
    ankoView(::Button, 0) {
        if (text != null) this.text = text
        init()
    }

inline fun ViewManager.imageView(imageResource: Int = 0, init: ImageView.() -> Unit = {}): ImageView =
    ankoView(::ImageView, 0) {
        if (imageResource != 0) setImageResource(imageResource)
        init()
    }

inline fun ViewManager.editText(init: EditText.() -> Unit): EditText = ankoView(::EditText, 0, init)

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit): ProgressBar = ankoView(::ProgressBar, 0, init)

inline fun ViewManager.webView(init: WebView.() -> Unit): WebView = ankoView(::WebView, 0, init)

inline fun ViewManager.view(): View = ankoView(::View, 0) {}
