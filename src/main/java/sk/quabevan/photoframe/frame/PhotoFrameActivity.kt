package sk.quabevan.photoframe.frame

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.ShareActionProvider
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast

import java.io.File

import org.jetbrains.anko.alert
import org.jetbrains.anko.setContentView
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.chromecast.ChromecastFragment
import sk.quabevan.photoframe.chromecast.PresentationService
import sk.quabevan.photoframe.fs.isImageFile
import sk.quabevan.photoframe.stream.IFileIterator
import sk.quabevan.photoframe.stream.Severity
import sk.quabevan.photoframe.util.Observable
import sk.quabevan.photoframe.util.Observer
import sk.quabevan.photoframe.util.android.Animations
import sk.quabevan.photoframe.util.android.SimpleMusicPlayer
import sk.quabevan.photoframe.util.android.isImmersiveModeEnabled
import sk.quabevan.photoframe.util.android.isKeepScreenOn
import sk.quabevan.photoframe.util.android.startActivity
import sk.quabevan.photoframe.util.closeQuietly

class PhotoFrameActivity : AppCompatActivity() {

    companion object {
        private val log = LoggerFactory.getLogger(PhotoFrameActivity::class.java)

        @JvmStatic
        fun launch(context: Context, config: SlideshowConfig) {
            // A single-file source must be an image of one of the configured types. This is
            // checked before anything is launched, so a bad file fails here rather than inside the
            // slideshow.
            if (config.src.isSingleFile && !config.src.singleFile!!.isImageFile(config.imageTypes)) {
                throw IllegalArgumentException("${config.src.singleFile} is not an image file!")
            }

            val intent = Intent(context, PhotoFrameActivity::class.java)
            intent.putExtra("config", config)

            // Sources that need an unmetered network ask the user first. Without an Activity no
            // dialog can be shown, so only a toast appears and nothing is started.
            if (App.needsUnmeteredNetwork(config.src)) {
                if (context is Activity) {
                    context.alert("Downloading large data over a metered network may result in huge mobile phone bills. Do you still wish to continue? You can disable this warning in the Settings.",
                            "Unmetered network not connected")
                    {
                        negativeButton(android.R.string.no) { it.dismiss() }
                        positiveButton(android.R.string.yes) {
                            // isProtectData is cleared because onCreate otherwise finishes at once
                            // while the network is metered.
                            intent.putExtra("config", config.copy(isProtectData = false))
                            startActivity(context, intent)
                            it.dismiss()
                        }
                        // Same as "yes", but isFromCacheOnly is also set on the copied config.
                        neutralPressed("From Cache") {
                            intent.putExtra("config", config.copy(isProtectData = false, isFromCacheOnly = true))
                            startActivity(context, intent)
                            it.dismiss()
                        }
                    }.show()
                } else {
                    App.toast("Unmetered network not connected. Downloading large data over cellular network may result in huge mobile phone bills. Please connect to an unmetered network and run PhotoFrame again. Note: You can disable this check in the Settings.")
                }
            } else {
                startActivity(context, intent)
            }
        }
    }

    /**
     * Listener called whenever the state of the PhotoDownloader changes; updates the UI accordingly.
     */
    private val stateListener = object : Observer<PhotoDownloaderState> {
        override fun onChanged(newValue: PhotoDownloaderState) {
            App.ui {
                // A state change arrives here only while stateListener is registered, which is only
                // while the slideshow runs. When paused, the current state is pulled once instead.
                if (newValue == PleaseWait) {
                    show(Show.ProgressBar)
                } else if (newValue is Image) {
                    encounteredImage = true
                    val id = newValue.localFile.file.id
                    ui.image.nextPhoto(newValue, id)
                    show(Show.Image)
                    // The same image is mirrored to the presentation display when one is attached.
                    PresentationService.getImageView()?.setImageDrawable(BitmapDrawable(newValue.image))
                    onCurrentImageChanged(RecentPhoto(newValue.localFile.localCache, newValue.localFile, newValue.exif))
                } else if (newValue is Error) {
                    showError("Error", newValue.error)
                } else if (newValue is TerminalError) {
                    showError("Error", newValue.error)
                } else if (newValue is NoMoreImages && !encounteredImage) {
                    showError("No Images Found", "Please make sure that there are photos located at " + config!!.src.humanReadableLocation)
                }
            }
        }
    }

    private val ui = PhotoFrameUI()
    private var config: SlideshowConfig? = null
    private val photoDownloaderHolder = App.getPhotoDownloaderHolderForActivity()
    private lateinit var photoIterator: PhotoIterator
    private var dayNightScheduler: DayNightScheduler? = null

    /**
     * Handler which periodically refreshes the status and warning texts
     */
    private val statusUpdate = Handler()
    private var encounteredImage = false

    private var isSlideshowResumed = true

    private var isRecreatedAfterDestroy = false
    private var currentImage: RecentPhoto? = null
    private var shareAction: MenuItem? = null
    private var shareActionIntent: Intent? = null
    private var connectedAndUnmetered: Observable<Boolean>? = null
    private val mediaPlayer = SimpleMusicPlayer()

    private enum class Show { ProgressBar, Image, Error }
    private var show: Show = Show.ProgressBar

    private val statusUpdater = object : Runnable {
        override fun run() {
            // The status is read only while this activity holds the downloader. The text is
            // cleared otherwise.
            val status = if (photoDownloaderHolder.isAcquired) photoDownloaderHolder.get().status else null
            ui.status.text = status?.toString() ?: ""
            // This reposts itself every 300 ms. show() removes pending callbacks before posting
            // again, so only one chain runs at a time; onDestroy() ends it.
            statusUpdate.postDelayed(this, 300)

            //Update the warnText based on being in offline mode & on warnings reported by the downloader
            val warnText = StringBuilder()
            if (App.getConfig().isShowWifiOffMessage) {
                // Only remote sources can be offline. connectedAndUnmetered is assigned in
                // onCreate before updateHideyBar first posts this runnable.
                val isOffline = if (config!!.src.isRemote) !connectedAndUnmetered!!.value else false
                if (isOffline) {
                    warnText.append("Network is down or is metered; ")
                }
                if (status?.severity == Severity.Warning) {
                    warnText.append(status)
                } else if (isOffline) {
                    warnText.append("showing cached photos until unmetered network comes up")
                }
            }
            ui.warningText.visibility = if (warnText.isEmpty()) View.GONE else View.VISIBLE
            ui.warningText.text = warnText.toString()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)

        // A missing extra falls back to the auto-start config. With no config at all, the activity
        // finishes.
        config = intent.getSerializableExtra("config") as SlideshowConfig?
        if (config == null) {
            //No intent object passed, we're probably launched from Tasker. Get the auto-start config.
            log.info("Probably launched via Tasker. Showing the AutoStart-configured slideshow")
            config = SlideshowConfig.getAutoStartConfig(this)

            if (config == null) {
                App.toast("There are no streams configured in the PhotoFrame app, can't show anything")
                finish()
                return
            }
        }

        //Check that all of the streams are linked
        val notLinkedStreams = config!!.src.getUnlinked(this)
        if (notLinkedStreams.isNotEmpty()) {
            App.toast("Cannot start slideshow, the following streams needs to be linked again: ${notLinkedStreams.map { it.wholeTitle }}")
            finish()
            return
        }

        //If marked as protectData but we're not on an unmetered network, quit.
        if (config!!.isProtectData && App.needsUnmeteredNetwork(config!!.src)) {
            log.warn("Not connected to the broadband internet, stopping slideshow")
            App.toast("Not connected to the broadband internet, stopping slideshow")
            finish()
            return
        }

        //Check whether we're connected to the unmetered network (only if protectData == true, and only of that feature is turned on at all)
        connectedAndUnmetered = if (config!!.isProtectData && App.getConfig().isCheckConnectedAndUnmetered) {
            App.createNetworkConnectedAndUnmeteredObserver()
        } else {
            Observable(true)
        }

        photoIterator = PhotoIterator(this, config!!, connectedAndUnmetered!!)

        //Add the ChromecastFragment.
        val chromecastFragmentTag = "chromecast"
        // After recreation the fragment manager restores the fragment under its tag. The lookup
        // prevents adding a second one.
        if (supportFragmentManager.findFragmentByTag(chromecastFragmentTag) == null) {
            supportFragmentManager.beginTransaction().add(ChromecastFragment(), chromecastFragmentTag).commitAllowingStateLoss()
        }

        //Configure the Photo View UI
        ui.image.lockScreenDelay = App.getConfig().screenLock
        ui.image.setOnClickListener { togglePauseResume() }
        ui.image.photoChangedListener = { onCurrentImageChanged(it) }

        // The title is visible only while the action bar is shown, which happens only while
        // paused.
        title = "Paused"

        //Some restoring of state
        if (savedInstanceState != null) {
            // Paused and encounteredImage survive recreation. Without encounteredImage,
            // NoMoreImages would wrongly show "No Images Found" after a rotation.
            isRecreatedAfterDestroy = true
            isSlideshowResumed = savedInstanceState.getBoolean("pfa::isResumed")
            encounteredImage = savedInstanceState.getBoolean("pfa::encounteredImage")
        }

        //Final touches
        updateHideyBar()
        App.getConfig().applySlideshowBackground(window.decorView)

        //Create the photo downloader
        if (isRecreatedAfterDestroy && photoDownloaderHolder.isInstanceStillAvailable()) {
            photoDownloaderHolder.acquire()
        } else {
            //Obtain the iterator over photos and start it
            val iterator: IFileIterator = photoIterator.createIterator().let { it.start(); it }

            //If the old PhotoDownloader is still alive at this point, release it, since it is going to be replaced
            //by the following line.
            if (photoDownloaderHolder.isInstanceStillAvailable()) photoDownloaderHolder.release()
            photoDownloaderHolder.create(iterator, config!!.imageSizeFilter)
        }

        if (isSlideshowResumed) {
            startPhotoDownloader()
        } else {
            log.info("Not started in immersive mode, not starting PhotoDownloader, only updating UI")
            // While paused no listener is registered, so the current state is rendered once by
            // hand.
            stateListener.onChanged(photoDownloaderHolder.get().state.value)
        }

        App.setCurrentPhotoFrameActivity(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        //Press the DPAD keys to pause or resume the slideshow...
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU -> {
                togglePauseResume()
                return true
            }
            //The down key toggles the expanded EXIF info
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Browsing history or EXIF pauses the slideshow first.
                setSlideshowResumed(false)
                ui.exifPane.isExifExpanded = !ui.exifPane.isExifExpanded
                return true
            }
            /* Enable the left / right exploration so that left/right buttons show the previous/next photo */
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
                setSlideshowResumed(false)
                ui.image.historyPrev()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> {
                setSlideshowResumed(false)
                ui.image.historyNext()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Toggles the pause / resume mode
     */
    private fun togglePauseResume() {
        setSlideshowResumed(!isSlideshowResumed)
    }

    /**
     * Sets the slideshow pause/resume state
     */
    private fun setSlideshowResumed(isResumed: Boolean) {
        // Returning early on an unchanged state keeps stateListener from being added twice.
        if (isSlideshowResumed == isResumed) return

        isSlideshowResumed = isResumed
        updateHideyBar()

        if (isResumed) {
            startPhotoDownloader()
        } else if (photoDownloaderHolder.isAcquired) {
            // Pausing also unsubscribes, so the image stops changing until startPhotoDownloader
            // re-adds the listener.
            photoDownloaderHolder.get().paused.value = true
            photoDownloaderHolder.get().state.listeners.remove(stateListener)
        }

        ui.image.isHistorySwipebackMode = !isResumed
    }

    private fun showError(caption: String, text: String) {
        show(Show.Error)
        // This must follow show(Show.Error). Immersive mode depends on this.show no longer being
        // Error, and updateHideyBar calls show() again.
        updateHideyBar()

        ui.noPhotosFoundCaption.text = caption
        ui.noPhotosFoundText.text = text
    }

    /**
     * Shows progress bar / image / error, whichever given by the show parameter, or the last used show parameter
     * if done so by calling show()
     */
    private fun show(show: Show = this.show) {
        // Calling with no argument reapplies the last state. For example, updateHideyBar uses this
        // after a pause toggle.
        this.show = show

        statusUpdate.removeCallbacksAndMessages(null)

        if (show == Show.ProgressBar) {
            Animations.fadeIn(ui.progressBar)
        } else {
            Animations.fadeOut(ui.progressBar)
        }

        if (show == Show.Image) {
            Animations.fadeIn(ui.image)
        } else {
            Animations.fadeOut(ui.image)
        }

        // EXIF info shows only on an image while paused. When hidden, it is also collapsed.
        if (show == Show.Image && !isSlideshowResumed) {
            Animations.fadeIn(ui.exifPane)
        } else {
            Animations.fadeOut(ui.exifPane)
            ui.exifPane.isExifExpanded = false
        }

        if (show == Show.Error) {
            Animations.fadeIn(ui.noPhotosFound)
        } else {
            Animations.fadeOut(ui.noPhotosFound)
        }

        // The error screen stops the periodic status refresh.
        if (show != Show.Error) {
            statusUpdate.post(statusUpdater)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("pfa::isResumed", isSlideshowResumed)
        outState.putBoolean("pfa::encounteredImage", encounteredImage)
    }

    /**
     * Registers the Chromecast listener, resumes the slideshow and starts the brightness scheduler and the music
     */
    public override fun onStart() {
        super.onStart()

        //The Chromecast listener
        App.get().chromecastListener = App.ChromecastListener {
            if (PresentationService.getImageView() != null && photoDownloaderHolder.isAcquired) {
                stateListener.onChanged(photoDownloaderHolder.get().state.value)
            }
        }

        //Resume the slideshow if it is supposed to run but is paused
        if (isSlideshowResumed && photoDownloaderHolder.get().paused.value) {
            startPhotoDownloader()
        }

        //Start the brightness scheduler (if any)
        dayNightScheduler = DayNightScheduler.fromConfig(window, ui.image.imageSwitcher)
        dayNightScheduler?.start()

        //Background music
        val slideshowBackgroundMusic = App.getConfig().slideshowBackgroundMusic
        if (slideshowBackgroundMusic != null && !slideshowBackgroundMusic.isBlank()) {
            mediaPlayer.play(slideshowBackgroundMusic.trim(), true)
        }
    }

    /**
     * Stops the brightness scheduler and the music, and pauses the slideshow
     */
    public override fun onStop() {
        // Scheduler and music are recreated in each onStart, so they are released on every stop.
        dayNightScheduler?.let { it.closeQuietly() } //Remove the brightness scheduler, if any
        dayNightScheduler = null

        App.get().chromecastListener = null

        if (photoDownloaderHolder.isAcquired) {
            photoDownloaderHolder.get().paused.value = true //Pause slideshow, if resumed
        }

        mediaPlayer.closeQuietly()

        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume because the config flag can change while the activity is in the
        // background.
        updateKeepScreenOn()
    }

    override fun onBackPressed() {
        // The first back press only collapses EXIF. A second press leaves.
        if (ui.exifPane.isExifExpanded) {
            log.debug("Closing EXIF, ignoring the back button. Next back button press should close the activity.")
            ui.exifPane.isExifExpanded = false
            return
        }

        //Kill the photo downloader
        photoDownloaderHolder.destroyNow()
        log.info("Back pressed - photoDownloaderHolder killed")
        finish()
        super.onBackPressed()
    }

    /**
     * Listens to the latest state of PhotoDownloader and unpauses it
     */
    private fun startPhotoDownloader() {
        // The listener is added before unpausing so the first state produced is not missed.
        photoDownloaderHolder.get().state.listeners.add(stateListener)
        photoDownloaderHolder.get().paused.value = false
    }

    public override fun onDestroy() {
        // Only a held downloader is released. A recreated activity can acquire it again while it
        // is still available.
        if (photoDownloaderHolder.isAcquired) {
            photoDownloaderHolder.get().state.listeners.remove(stateListener)
            photoDownloaderHolder.release()
        }
        
        if (connectedAndUnmetered != null) {
            App.unregisterNetworkConnectedAndUnmeteredObservable(connectedAndUnmetered!!)
        }

        App.setCurrentPhotoFrameActivity(null)
        statusUpdate.removeCallbacksAndMessages(null)

        super.onDestroy()
    }

    private fun updateHideyBar() {
        // Immersive mode applies only while running, when enabled in settings, and never over the
        // error screen.
        isImmersiveModeEnabled = isSlideshowResumed && App.getConfig().isHideStatusBar && show != Show.Error

        if (isSlideshowResumed) supportActionBar!!.hide() else supportActionBar!!.show()

        // show() also restarts the status updates.
        show() //Shows the correct view (image/progress bar/error), also restarts updating of the status bar
    }

    /**
     * Converts the given file in picture's meta to a share action intent.
     * Returns null if null was given.
     */
    private fun getShareActionIntent(localCache: File?): Intent? {
        // No local cache file means nothing to share.
        localCache ?: return null

        val shareIntent = Intent(Intent.ACTION_SEND)
        val mimeType = if (localCache.extension.isBlank()) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(localCache.extension)
        shareIntent.type = mimeType ?: "image/*"
        // Without a shareable URI no intent is returned.
        val fileUri = App.getLocalFile(localCache) ?: return null
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        // The receiving app needs read access to the URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return shareIntent
    }

    private fun onCurrentImageChanged(recentPhoto: RecentPhoto) {
        this.currentImage = recentPhoto

        //Set the sharing (uses only the currentImage) on toolbar
        shareImage(recentPhoto.localFile.localCache)

        //Set the sharing&exif info info to the EXIF Pane or just exif info update
        ui.exifPane.show(recentPhoto.exif, recentPhoto.localFile.file, if (config!!.src.sources.size == 1) config!!.src.sources[0].wholeTitle else null)
        ui.exif?.show(recentPhoto.exif, recentPhoto.localFile.file)
    }

    private fun shareImage(localCache: File?) {
        // The menu may not exist yet. The intent is then kept and applied in onCreateOptionsMenu.
        if (shareAction != null) {
            shareAction!!.isVisible = localCache != null
            if (localCache != null) {
                val mShareActionProvider = MenuItemCompat.getActionProvider(shareAction) as ShareActionProvider
                mShareActionProvider.setShareIntent(getShareActionIntent(localCache))
            }
        } else {
            shareActionIntent = getShareActionIntent(localCache)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.frame, menu)

        //Prepare the share action
        shareAction = menu.findItem(R.id.menu_item_share)
        // The share item stays hidden until there is a photo to share.
        if (shareActionIntent == null) {
            shareAction!!.isVisible = false
        } else {
            val mShareActionProvider = MenuItemCompat.getActionProvider(shareAction) as ShareActionProvider
            mShareActionProvider.setShareIntent(shareActionIntent)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.toggle_keep_screen_on -> {
                // The toggle is persisted in the config and applied at once.
                App.getConfig().isKeepScreenOn = !App.getConfig().isKeepScreenOn
                App.snackbar(this, if (App.getConfig().isKeepScreenOn) "Keeping screen on" else "Allowing screen to turn off")
                updateKeepScreenOn()
                true
            }
            R.id.set_as_wallpaper -> {
                // currentImage is null until the first photo arrives.
                if (currentImage == null) {
                    val toast = Toast.makeText(this, "Please wait for the photo to download", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    val intent = Intent(Intent.ACTION_ATTACH_DATA)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)

                    val fileUri = App.getLocalFile(currentImage!!.localFile.localCache)
                    // App.getLocalFile can yield no URI, and then nothing is sent.
                    if (fileUri == null) {
                        val toast = Toast.makeText(this, "Android's API is more complex than the process of sending a man to Mars. I gave up figuring out how to use FileProvider so that it works on all phones. Sorry. This is purely Google's fault.", Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        intent.setDataAndType(fileUri, "image/*")
                        intent.putExtra("mimeType", "image/*")
                        startActivity(Intent.createChooser(intent, "Set as:"))
                    }
                }

                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Updates the keep screen on status based on whether the config wants to keep the screen on
     */
    private fun updateKeepScreenOn() {
        isKeepScreenOn = App.getConfig().isKeepScreenOn
    }

}
