/*
 * Builds the About screen with Anko's DSL as a scrolling vertical column. A header row holds the
 * launcher icon and the versioned app name, followed by the about text and diagnostic lines: the
 * large memory class, whether the in-app purchase API is available, the unlock flags and the
 * in-app purchase log. Every value is read from App and the system once, when the view is created,
 * so the screen does not update while it is shown.
 */
package sk.quabevan.photoframe

import android.app.Activity
import android.text.util.Linkify
import android.view.Gravity
import android.widget.ScrollView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.activityManager
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.photoframe.util.android.TextStyle
import sk.quabevan.photoframe.util.android.horizontalLayout
import sk.quabevan.photoframe.util.android.isTV
import sk.quabevan.photoframe.util.android.textStyle

class AboutUI : AnkoComponent<Activity> {
    override fun createView(ui: AnkoContext<Activity>): ScrollView = with (ui) {
        scrollView {
            verticalLayout {
                horizontalLayout {
                    // The icon takes layout weight 2 and the title weight 1 inside the header row.
                    imageView(R.mipmap.ic_launcher).lparams(width = matchParent, height = dip(96)) {
                        weight = 2f
                    }

                    // The version suffix is a fixed string here; it is not read from the package
                    // info.
                    val appName = resources.getString(R.string.app_name) + " v1.15.2"
                    textView(appName) {
                        gravity = Gravity.CENTER
                        textSize = 24f
                    }.lparams(width = matchParent, height = wrapContent) {
                        weight = 1f
                        gravity = Gravity.CENTER
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    margin = dip(8)
                }

                textView {
                    // On TV devices no auto-link mask is set, so web addresses and email addresses
                    // in the about text stay plain text.
                    if (!ctx.isTV()) {
                        autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES
                    }
                    textResource = R.string.about
                    gravity = Gravity.CENTER
                }.lparams(width = matchParent, height = wrapContent)

                textView {
                    text = "\nSystem stats"
                    textStyle = setOf(TextStyle.Bold)
                    gravity = Gravity.CENTER
                }.lparams(width = matchParent, height = wrapContent)

                textView {
                    // largeMemoryClass is the per-app heap limit in megabytes that applies when
                    // the app runs with a large heap.
                    text = "Android gives ${ctx.activityManager.largeMemoryClass} MB of memory to PhotoCloud"
                    gravity = Gravity.CENTER
                }.lparams(width = matchParent, height = wrapContent)

                textView {
                    text = "In-App Purchases API available: ${App.get().iap.isAvailable}" +
                        "\nUnlocked Nagging Dialog: ${App.isUnlockedRemoteStreams()}" +
                        "\nUnlocked Daydreams: ${App.isUnlockedDaydream()}"
                    gravity = Gravity.CENTER
                }.lparams(width = matchParent, height = wrapContent)

                textView {
                    text = "\nIn App Purchases Log"
                    textStyle = setOf(TextStyle.Bold)
                    gravity = Gravity.CENTER
                }.lparams(width = matchParent, height = wrapContent)

                textView {
                    // The log can be long; the enclosing scrollView lets the whole column scroll,
                    // and START gravity keeps the lines left-aligned.
                    text = App.get().iapInMemoryLog.log
                    gravity = Gravity.START
                }.lparams(width = matchParent, height = wrapContent)
            }.lparams(width = matchParent, height = wrapContent)
        }
    }
}
