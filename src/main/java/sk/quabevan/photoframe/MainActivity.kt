/*
 * Hosts the stream list and, on layouts that provide a browser placeholder, an inline file browser
 * beside it. onCreate picks a TV or phone/tablet layout, shows the intro cards and wires up the
 * list's listener. Opening a stream either starts a separate browse activity or fills the
 * placeholder with a browser whose callbacks refresh the list or close the browser. The browser
 * field is the shared state: resume, back handling and stream deletion all branch on it, and only
 * closeBrowser's animation callback clears it. Each resume also asks again for the permissions
 * that the configured streams and music need.
 */
package sk.quabevan.photoframe

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation

import org.jetbrains.anko.setContentView

import sk.quabevan.photoframe.browser.BrowseFSActivity
import sk.quabevan.photoframe.browser.Browser
import sk.quabevan.photoframe.browser.fsBrowser
import sk.quabevan.photoframe.stream.StreamListView
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.Animations
import sk.quabevan.photoframe.util.android.Intro
import sk.quabevan.photoframe.util.android.activity
import sk.quabevan.photoframe.util.android.isTV
import sk.quabevan.photoframe.util.android.maybeNagForRating
import sk.quabevan.photoframe.util.android.nagForPermission
import sk.quabevan.photoframe.util.android.showInfoOnce

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two-pane mode is derived from the chosen UI's placeholder, so every later two-pane
        // branch depends on this choice.
        ui = when {
            isTV() -> MainActivityUITV()
            else -> MainActivityUIPhoneTablet()
        }
        ui.setContentView(this)
        intro()

        ui.streamListView.listener = object : StreamListView.Listener {
            override fun launchBrowser(source: StreamSource) {
                if (!ui.isTwoPaneMode()) {
                    BrowseFSActivity.launch(this@MainActivity, source)
                } else {
                    // Any browser already shown is discarded before the new one is built, so the
                    // placeholder holds at most one browser.
                    ui.browserPlaceholder!!.removeAllViews()
                    browser = ui.browserPlaceholder!!.fsBrowser().apply { this.source = source; listener = object : Browser.Listener {
                        override fun onRootAdded() = updateStreamList()
                        override fun onBrowserClose() = closeBrowser()
                    }
                    }
                    Animations.fadeIn(ui.browserPlaceholder!!)
                }
            }

            override fun onStreamDeleted() {
                // Any open browser is closed after a deletion, whichever stream it shows.
                if (browser != null) closeBrowser()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls return it instead of the one that
        // first started the activity.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Hides the placeholder when no browser is open and shows it when one is, matching the
        // browser field.
        if(ui.isTwoPaneMode()) ui.browserPlaceholder!!.visibility = if(browser == null) View.INVISIBLE else View.VISIBLE
        updateStreamList()
        val slist = StreamSource.SList.load(this.activity)
        if (slist.hasGallery()) {
            // On Android 13 (TIRAMISU) and later, photo access needs READ_MEDIA_IMAGES; older
            // versions ask for READ_EXTERNAL_STORAGE instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                nagForPermission(Manifest.permission.READ_MEDIA_IMAGES, "Since you have the 'Local Gallery' stream configured, I need your permission to access photos stored on your phone")
            } else {
                nagForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "Since you have the 'Local Gallery' stream configured, I need your permission to access photos stored on your phone")
            }
        }
        if (slist.hasGoogleDrive()) {
            nagForPermission(Manifest.permission.GET_ACCOUNTS, "Google Drive requires access to your accounts")
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null setting gives false through the elvis, and a blank string makes isNullOrBlank
            // true, which is negated to false, so only a non-blank value asks for the permission.
            if (App.config.slideshowBackgroundMusic?.isNullOrBlank()?.not() ?: false) {
                nagForPermission(Manifest.permission.READ_MEDIA_AUDIO, "Since you have background music enabled, I need your permission to access music on your phone")
            }
        }
        ui.streamListView.maybeNagForRating()
        //Reevaluate foreground service
        Android26PowerService.updateService()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                SettingsActivity.launch(this)
                true
            }
            R.id.action_slideshow_all -> {
                ui.streamListView.selectAll()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun updateStreamList() {
        ui.streamListView.updateStreamList()
    }

    override fun onBackPressed() {
        if (browser != null) {
            // When goUp returns false, back closes the browser instead of moving up a level.
            if (!browser!!.goUp()) {
                closeBrowser()
            }
        } else {
            super.onBackPressed()
        }
    }

    private fun closeBrowser() {
        // fadeOut returns a nullable animation, and cleanup is attached to its end, so while it
        // plays the views remain and browser stays set, and back presses still reach the browser.
        Animations.fadeOut(ui.browserPlaceholder!!)?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                ui.browserPlaceholder!!.visibility = View.INVISIBLE
                ui.browserPlaceholder!!.removeAllViews()
                browser = null
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    private lateinit var ui: MainActivityUI
    /**
     * Set only in the two-pane branch of launchBrowser, so it is non-null only while an inline
     * browser is shown.
     */
    private var browser: Browser? = null

    private fun intro() {
        // Each Intro carries a key as its first argument. The first card differs between TV and
        // other devices, and the other two are shared.
        showInfoOnce(listOf(
            when(isTV()) {
                true -> Intro("tv-tech-preview", "Tech Preview", "Welcome to PhotoFrame Technological Preview. The TV integration is only a prototype; there are bugs and the navigation is cumbersome as of now. You've been warned! ;)\n\nPlease start by adding a photo source, by clicking the bottom-most Plus button.")
                false -> Intro("intro", "Welcome to PhotoFrame", "Thank you very much for evaluating PhotoFrame. Please start by adding a photo source, by clicking the bottom-most Plus button.\n\nLong-touch any button, to learn its purpose.")
            },
            Intro("cache-intro", "Cache", "Viewed photos are cached and stored on the internal memory. You can view cached images at any time, even when offline, by expanding the Source and clicking the Cache Slideshow icon. You can control the cache size in Settings."),
            Intro("root-intro", "Stream Roots", "You can optionally limit the Stream slideshow to show photos from given directory only - the root directory. You can define multiple root directories - the photos will be shown from all of those directories. You can add root directories to a stream, by browsing the stream files, long-clicking any chosen directory and choosing Root Stream Here.")
        ))
    }
}
