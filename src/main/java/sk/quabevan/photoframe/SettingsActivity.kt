/*
 * Hosts the app's settings screen: the activity builds a bare layout, adds a PreferenceFragment to
 * its container and fills in defaults from the preferences XML. The fragment attaches listeners to
 * individual preferences to evict image or forecast caches, warn about conflicting slideshow
 * timings, start purchases and pick a background image or colour. A background image is picked
 * through the activity: the fragment starts the document picker with request code 123, and the
 * activity's onActivityResult copies the chosen file into app storage and stores its path in
 * App.config. Music selection also goes through the activity, which keeps one SelectMusicDialog
 * and offers it each activity result before handling the result itself.
 */
package sk.quabevan.photoframe

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.preference.MultiSelectListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.Toast
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import java.io.File
import java.util.UUID
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivity
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.iap.InAppPurchasesStrategy
import sk.quabevan.photoframe.openweathermap.CityPickerActivity
import sk.quabevan.photoframe.openweathermap.OpenWeatherMap
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.toHumanReadableFileSize
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.asyncWithDialog
import sk.quabevan.photoframe.util.android.checkUIThread
import sk.quabevan.photoframe.util.android.copyTo
import sk.quabevan.photoframe.util.android.nagForPermission

class SettingsActivity : AppCompatActivity() {
    /**
     * Holds the open music dialog so that later activity results and onDestroy can reach it; it
     * stays null until music is first selected.
     */
    private var selectMusicDialog: SelectMusicDialog? = null

    /**
     * Any earlier dialog is dismissed and replaced, so at most one is held. The audio permission
     * prompt runs only on API 33 and above, where reading music needs READ_MEDIA_AUDIO.
     */
    private fun selectMusic() {
        selectMusicDialog?.dismissDlg()
        selectMusicDialog = SelectMusicDialog(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            nagForPermission(
                Manifest.permission.READ_MEDIA_AUDIO,
                "Since you have background music enabled, I need your permission to access music on your phone"
            )
        }
    }

    /**
     * The dialog is dismissed here so that it closes together with the activity.
     */
    override fun onDestroy() {
        selectMusicDialog?.dismissDlg()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SettingsActivityUI().setContentView(this)
        supportActionBar!!.title = "Settings"

        // 25 is the id of the inner layout created by SettingsActivityUI; a recreated activity
        // (e.g. after the screen turns) gets its fragment back from the saved state
        if (savedInstanceState == null)
            fragmentManager.beginTransaction()
                .add(25, SettingsFragment())
                .commitAllowingStateLoss()

        // load defaults on first run
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
    }

    /**
     * Results go to the music dialog first, and if it consumes them nothing else runs. Request
     * code 123 is the image picker that SettingsFragment starts for the 'backgroundImage'
     * preference; any other code, or a cancelled pick, falls through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (selectMusicDialog?.maybeHandleActivityResult(requestCode, resultCode, data) == true)
            return

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                123 -> {
                    val uri = data!!.data!!
                    asyncWithDialog("Retrieving image...") {
                        // The random UUID name makes each pick create a new file in the bgimages
                        // directory rather than overwrite an earlier one.
                        val name = "image-${UUID.randomUUID()}.jpg"
                        val out = File(getExternalFilesDir("bgimages"), name)
                        // The descriptor is wrapped in AutoCloseInputStream, so closing the stream
                        // at the end of use also closes the descriptor.
                        val openFd = contentResolver.openFileDescriptor(uri, "r")!!
                        ParcelFileDescriptor.AutoCloseInputStream(openFd).use { input ->
                            input.copyTo(out)
                        }
                        // The path is stored only after the copy has finished, so an exception
                        // while copying leaves the previous background setting in place.
                        App.ui {
                            App.config.slideshowBackgroundImage = out.absolutePath
                            App.toast("Done - the image will be shown as background")
                        }
                    }
                    return
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private val log = LoggerFactory.getLogger(SettingsActivity::class.java)

        /**
         * Entry point that other screens use to open the settings.
         */
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
    }

    /** Shows the preferences defined in the preferences XML. */
    class SettingsFragment : PreferenceFragment() {
        companion object {
            private val log = LoggerFactory.getLogger(SettingsFragment::class.java)
        }

        /**
         * Listeners are attached right after the XML is inflated. Every change listener here
         * returns true, so the new value is always stored, even when it only triggers a warning
         * toast.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)

            // The new value arrives as a String before it is saved, so it is converted and
            // compared with the current config value. For example, picking the same size again
            // leaves the caches alone, while any other size evicts the cache of every source.
            findPreference("cacheSizeMb").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, value ->
                val newCacheSizeBytes = Config.getCacheSize(value as String)

                if (App.config.cacheSizeBytes != newCacheSizeBytes) {
                    log.info("Cache size changed from ${App.config.cacheSizeBytes} to $newCacheSizeBytes, evicting cache")
                    evictCache()
                }

                true
            }

            findPreference("thumbnailCacheSizeMb").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, value ->
                val newCacheSizeBytes = Config.getCacheSize(value as String)

                if (App.config.thumbnailCacheSizeBytes != newCacheSizeBytes) {
                    log.info("Thumbnail cache size changed from ${App.config.thumbnailCacheSizeBytes} to $newCacheSizeBytes, evicting cache")
                    evictCache()
                }

                true
            }

            // The forecast cache is cleared on every units change, without comparing the old and
            // new values.
            findPreference("forecastUnits").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                OpenWeatherMap.Forecast.evictCache()
                true
            }

            // The cast expects the fragment to be hosted by SettingsActivity, which owns the music
            // dialog.
            findPreference("backgroundMusic").onPreferenceClickListener =
                Preference.OnPreferenceClickListener { (activity as SettingsActivity).selectMusic(); true }

            // The slideshow choices are filled here at creation and again in each onResume.
            updateSlideshows()

            findPreference("forecastCityPicker").setOnPreferenceClickListener {
                startActivity<CityPickerActivity>()
                true
            }

            // Example: a new delay of 3000 with a transition duration of 5000 shows the toast, but
            // the delay is still accepted.
            findPreference("slideshowDelay").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, value ->
                if ((value as String).toLong() < App.config.slideshowTransitionDuration)
                    Toast.makeText(
                        activity,
                        "Please decrease the 'Photo Transition Duration' as well, otherwise the transition effect may be interrupted abruptly",
                        Toast.LENGTH_LONG
                    ).show()

                true
            }

            // Same check from the other side: a transition longer than the current delay only
            // produces a warning.
            findPreference("slideshowTransitionDuration").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, value ->
                if ((value as String).toLong() > App.config.slideshowDelay)
                    Toast.makeText(
                        activity,
                        "Please increase the 'Slideshow Delay' as well, otherwise the transition effect may be interrupted abruptly",
                        Toast.LENGTH_LONG
                    ).show()

                true
            }

            // remove heif reader setting on non-compatible devices
            if (!App.maybeUseHeifReader()) {
                removePreference(findPreference("isHeifReader"))
            }
        }

        override fun onResume() {
            super.onResume()

            // Unlike removePreference, this tolerates a missing key. onResume runs repeatedly, and
            // after the first removal findPreference returns null for these keys.
            fun removePref(key: String) {
                findPreference(key)?.let { removePreference(it) }
            }

            // Purchase entries are hidden once the feature is unlocked or when in-app purchases
            // are unavailable; otherwise they stay visible.
            if (App.isUnlockedRemoteStreams() || !App.get().iap.isAvailable) {
                log.info("Removing 'purchase' preference - remote streams are already unlocked, or IAP API is unavailable")
                removePref("purchase")
            }

            if (App.isUnlockedDaydream() || !App.get().iap.isAvailable) {
                log.info("Removing 'purchaseDaydream' preference - daydream already purchased, or IAP API is unavailable")
                removePref("purchaseDaydream")
            }

            // Refreshes the list so that streams added or removed on other screens appear when the
            // user returns here.
            updateSlideshows()
        }

        /**
         * Fills the 'show on start' multi-select from the current stream sources. Titles are shown
         * and ids are stored; both arrays are built from the same list, so they share order and
         * each title maps to its id.
         */
        private fun updateSlideshows() {
            val lp = findPreference("showSlideshowOnStartIDs") as MultiSelectListPreference

            StreamSource.SList.load(activity).sources.let { sources ->
                lp.entries = sources.map { it.title }.toTypedArray()
                lp.entryValues = sources.map { it.id }.toTypedArray()
            }
        }

        private fun removePreference(pref: Preference) {
            removePreference(preferenceScreen, pref)
        }

        /**
         * Depth-first search that tries the group itself, then recurses into nested groups and
         * stops at the first successful removal. It returns false if no group holds the
         * preference.
         */
        private fun removePreference(group: PreferenceGroup, pref: Preference): Boolean {
            if (group.removePreference(pref))
                return true

            for (idx in 0 until group.preferenceCount) {
                val preference = group.getPreference(idx)

                if (preference is PreferenceGroup && removePreference(preference, pref))
                    return true
            }

            return false
        }

        /**
         * Handled keys return true to mark the click as consumed. 'privacy' and 'about' leave the
         * when and still reach super at the end, and unknown keys go straight to super.
         */
        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen, preference: Preference): Boolean {
            when (preference.key ?: "") {
                "resetIntroductions" -> {
                    val dlg = DialogUtils(this.activity)
                    dlg.clearInfoOccurency()
                    App.snackbar(this.activity, "All introduction dialogs will be shown again")
                    return true
                }
                "purchase" -> {
                    if (!App.isUnlockedRemoteStreams())
                        nagUnlockRemoteStreams()
                    return true
                }
                "purchaseDaydream" -> {
                    if (!App.isUnlockedDaydream())
                        purchaseDaydream()

                    return true
                }
                "clearCache" -> {
                    // Sums the cache size of every stream source for the dialog text; for example,
                    // sources holding 10 MB and 5 MB are reported as a 15 MB total in
                    // human-readable form.
                    var totalCacheSize: Long = 0

                    for (s in StreamSource.SList.load(activity).sources) {
                        totalCacheSize += s.cacheStats.totalSizeBytes
                    }

                    DialogUtils(this.activity).showYesNoDialog(
                        "Clear Cache", "The cache currently occupies ${totalCacheSize.toHumanReadableFileSize()}. Would you like to evict the cache?"
                    ) { _, _ -> evictCache() }

                    return true
                }
                "privacy" -> {
                    AlertDialog.Builder(activity).apply {
                        this.setTitle("Privacy Policy")
                        this.setMessage("PhotoFrame protects your privacy. PhotoFrame accesses your account in read-only mode, solely for the purpose to downloading photos and showing them to you. Those photos may optionally be cached locally, in your device's memory.\n\nPhotoFrame does not send your sensitive information anywhere: no statistics of any kind are uploaded anywhere; no directory listings, photo thumbnails, usernames nor passwords are uploaded anywhere; the username/password is only used to authenticate on the target cloud server.")
                        this.setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }
                        show()
                    }
                }
                "about" -> {
                    AboutActivity.launch(activity)
                }
                "backgroundImage" -> {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        // Filter to only show results that can be "opened", such as a
                        // file (as opposed to a list of contacts or timezones)
                        addCategory(Intent.CATEGORY_OPENABLE)

                        // Filter to show only images, using the image MIME data type.
                        type = "image/*"
                    }

                    // The picker is started on the activity rather than the fragment, so the
                    // result reaches SettingsActivity.onActivityResult, which handles code 123.
                    activity.startActivityForResult(intent, 123)
                    return true

                }
                "backgroundColor" -> {
                    // The picker opens at the current colour, split into red, green and blue;
                    // alpha is not passed.
                    val curColor = App.config.slideshowBackgroundColor
                    val cp = ColorPicker(
                        activity,
                        Color.red(curColor),
                        Color.green(curColor),
                        Color.blue(curColor)
                    )
                    cp.show()
                    /* On Click listener for the dialog, when the user select the color */
                    val okColor = cp.findViewById(R.id.okColorButton) as Button
                    okColor.setOnClickListener {
                        App.config.slideshowBackgroundColor = cp.color
                        cp.dismiss()
                    }

                    return true
                }
                else -> return super.onPreferenceTreeClick(preferenceScreen, preference)
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }

        /**
         * Clears the cache of every stream source; a change to either cache-size preference or
         * confirming 'clearCache' ends up here.
         */
        private fun evictCache() {
            for (s in StreamSource.SList.load(activity).sources)
                s.clearCache()

            log.info("Image caches have been cleared")
            App.toast("Image caches have been cleared")
        }

        /**
         * Must run on the UI thread because it shows a dialog. The activity is captured in a local
         * so that the dialog callback passes the same activity to the purchase call.
         */
        private fun nagUnlockRemoteStreams() {
            checkUIThread()

            val activity = this.activity
            DialogUtils(activity).showYesNoDialog(
                "Purchase",
                "Please support the developer and purchase this app, to remove the nagging dialogs. Would you like to make a purchase now?",
                { _, _ ->
                    log.debug("Purchasing Unlocked Remote Streams")
                    App.get().iap.purchase(
                        InAppPurchasesStrategy.Feature.RemoteStreams,
                        activity
                    )
                }
            )
        }

        /**
         * Same flow as nagUnlockRemoteStreams, but for the Daydream feature.
         */
        private fun purchaseDaydream() {
            checkUIThread()

            val activity = this.activity
            DialogUtils(activity).showYesNoDialog(
                "Purchase",
                "Please support the developer and purchase this app, to activate the Daydream feature. Would you like to make a purchase now?",
                { _, _ ->
                    log.debug("Purchasing Daydream")
                    App.get().iap.purchase(
                        InAppPurchasesStrategy.Feature.Daydream,
                        activity
                    )
                }
            )
        }
    }
}
