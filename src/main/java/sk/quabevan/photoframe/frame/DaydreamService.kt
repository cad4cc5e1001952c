/*
 * Runs a fullscreen, non-interactive screensaver that shows a slideshow fed by a photo downloader.
 * onAttachedToWindow builds three stacked panels: a progress bar with status text, an error panel,
 * and a two-view image switcher. onDreamingStarted checks the unlock flag, the auto-start config,
 * stream linking and the network. Only if all pass does it start a PhotoIterator, create the
 * downloader in the holder and subscribe stateListener. The listener turns each downloader state
 * into exactly one visible panel via show(), and onDreamingStopped tears everything down in
 * reverse.
 */
package sk.quabevan.photoframe.frame

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.service.dreams.DreamService
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.flaviofaria.kenburnsview.RandomTransitionGenerator

import org.jetbrains.anko.*
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.PhotoShowEffect
import sk.quabevan.photoframe.util.Observable
import sk.quabevan.photoframe.util.Observer
import sk.quabevan.photoframe.util.android.Animations.fadeIn
import sk.quabevan.photoframe.util.android.Animations.fadeOut
import sk.quabevan.photoframe.util.android.setImageBitmap
import sk.quabevan.photoframe.util.closeQuietly

class DaydreamService : DreamService() {
    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(DaydreamService::class.java)
    }

    /**
     * Starts as a constant true observable and is replaced only when data protection and the
     * connectivity check are both enabled. It is handed to PhotoIterator and unregistered in
     * onDreamingStopped.
     */
    private var connectedAndUnmetered = Observable(true)

    /**
     * Assigned at the top of onDreamingStarted, before any early return, because onDreamingStopped
     * and statusUpdater read it unconditionally.
     */
    private lateinit var photoDownloaderHolder: PhotoDownloaderHolder

    private lateinit var imageSwitcher: ImageSwitcher

    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that constructs
     * the service.
     */
    private val statusUpdate = Handler()

    private lateinit var status: TextView

    private lateinit var progressBar: LinearLayout

    private lateinit var noPhotosFound: LinearLayout

    private lateinit var noPhotosFoundCaption: TextView

    private lateinit var noPhotosFoundText: TextView

    /**
     * Null unless EXIF display is enabled in the config, which is why the listener calls it with a
     * safe call.
     */
    private var exif: QuickExifView? = null

    private lateinit var config: SlideshowConfig
    /**
     * Both stay null until onDreamingStarted passes every check, so onDreamingStopped closes the
     * scheduler only if it was started.
     */
    private var dayNightScheduler: DayNightScheduler? = null
    private var photoIterator: PhotoIterator? = null

    // refreshes the downloader status text while the progress bar is shown
    private val statusUpdater = object : Runnable {
        override fun run() {
            // Reads the downloader only while the holder is acquired; otherwise the status line is
            // blanked rather than left stale.
            val status = if (photoDownloaderHolder.isAcquired) photoDownloaderHolder.get().status else null
            this@DaydreamService.status.text = status?.toString() ?: ""

            // Reschedules itself until show() or onDreamingStopped() clears the handler.
            statusUpdate.postDelayed(this, 300)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A non-interactive dream is dismissed by user input instead of receiving touches.
        isInteractive = false
        isFullscreen = true
        UI {
            frameLayout {
                App.getConfig().applySlideshowBackground(this)

                progressBar = verticalLayout {
                    progressBar {
                        isIndeterminate = true
                    }.lparams(matchParent) {
                        gravity = Gravity.CENTER
                    }

                    status = textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                        padding = dip(8)
                        gravity = Gravity.CENTER
                    }.lparams(matchParent)
                }.lparams(matchParent) {
                    gravity = Gravity.CENTER
                }

                noPhotosFound = verticalLayout {
                    visibility = View.GONE
                    noPhotosFoundCaption = textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER
                    }.lparams(matchParent)

                    noPhotosFoundText = textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        topPadding = dip(16)
                        gravity = Gravity.CENTER
                    }.lparams(matchParent)
                }.lparams(matchParent) {
                    gravity = Gravity.CENTER
                }

                // valueOf throws IllegalArgumentException if the stored string is not an exact
                // ImageView.ScaleType name.
                val scaleType = ImageView.ScaleType.valueOf(App.getConfig().scaleType)

                imageSwitcher = imageSwitcher {
                    // Kept invisible so the progress bar shows first; the first Image state fades
                    // it in through show().
                    visibility = View.INVISIBLE
                    val photoShowEffect = App.getConfig().photoShowEffect
                    var time = App.getConfig().slideshowDelay
                    if (photoShowEffect == PhotoShowEffect.KenBurns) {
                        // Ken Burns pans over half the slide delay, clamped to 10–25 s. For
                        // example 60 000 ms becomes 30 000 and is clamped to 25 000, while 16 000
                        // becomes 8 000 and is raised to 10 000. Other effects use the full delay.
                        time = (time / 2).coerceIn(10 * 1000L..25 * 1000L)
                    }

                    val interpolator = AccelerateDecelerateInterpolator()
                    // One generator instance is shared by both child views, so they pan with the
                    // same duration and interpolator.
                    val transitionGenerator = when (photoShowEffect) {
                        PhotoShowEffect.Panorama -> PanoramaTransitionGenerator(time, interpolator)
                        else -> RandomTransitionGenerator(time, interpolator)
                    }
                    // ImageSwitcher alternates between exactly two children, so both views need
                    // identical scale type and transitions; otherwise every other photo would look
                    // different.
                    kenBurnsView {
                        setImageScaleType(scaleType)
                        setTransitionGenerator(transitionGenerator)
                    }.lparams(matchParent, matchParent)
                    kenBurnsView {
                        setImageScaleType(scaleType)
                        setTransitionGenerator(transitionGenerator)
                    }.lparams(matchParent, matchParent)
                }.lparams(matchParent, matchParent)

                if (App.getConfig().isClock) {
                    clock().lparams {
                        gravity = Gravity.RIGHT or Gravity.BOTTOM
                    }
                }

                if (App.getConfig().isShowPhotoEXIF) {
                    exif = quickExifView().lparams(quickExifWidthPx(), wrapContent) {
                        gravity = Gravity.LEFT or Gravity.BOTTOM
                    }
                }
            }.apply {
                setContentView(this)
            }
        }
    }

    /**
     * The transition animations are set on the switcher before the bitmap is swapped, so each
     * change uses the currently configured effect and duration.
     */
    private fun nextPhoto(image: Bitmap) {
        val transition = App.getConfig().slideshowTransitionEffect
        transition.apply(imageSwitcher, App.getConfig().slideshowTransitionDuration)
        imageSwitcher.setImageBitmap(image)
    }

    /**
     * Fades in exactly one panel and fades out the other two; for example, Show.Image fades in the
     * switcher and hides the progress bar and error panel. Pending status callbacks are cleared
     * first, so statusUpdater runs only while the progress bar is the visible panel.
     */
    private fun show(what: Show) {
        statusUpdate.removeCallbacksAndMessages(null)

        if (what == Show.ProgressBar) {
            fadeIn(progressBar)
            statusUpdate.post(statusUpdater)
        } else {
            fadeOut(progressBar)
        }

        if (what == Show.Image) {
            fadeIn(imageSwitcher)
        } else {
            fadeOut(imageSwitcher)
        }

        if (what == Show.Error) {
            fadeIn(noPhotosFound)
        } else {
            fadeOut(noPhotosFound)
        }
    }

    /**
     * Switches to the error panel before filling in its texts; both happen synchronously on the
     * same call.
     */
    private fun showError(caption: String, text: String) {
        show(Show.Error)
        noPhotosFoundCaption.text = caption
        noPhotosFoundText.text = text
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()

        photoDownloaderHolder = App.getPhotoDownloaderHolderForDaydream()

        if (!App.isUnlockedDaydream()) {
            showError("Please purchase", "Please unlock the Daydreaming feature in the PhotoCloud Settings")
            return
        }

        // Null when no stream is configured. This branch and the unlinked-streams branch only
        // write to the still-visible status text, without starting statusUpdater, so the message
        // stays put.
        val config = SlideshowConfig.getAutoStartConfig(this)
        if (config == null) {
            status.text = "There are no streams configured in the PhotoFrame app, can't show anything"
            return
        } else {
            val notLinked = config.src.getUnlinked(this)
            if (notLinked.isNotEmpty()) {
                status.text = "Cannot start slideshow, the following streams needs to be linked again: ${notLinked.map { it.wholeTitle }}"
                return
            }
        }

        // Stored in the field only after validation, because the listener reads config.src when
        // reporting that no images were found.
        this@DaydreamService.config = config

        // Refuses to start when data protection is on and the configured sources need an unmetered
        // network that is not currently available.
        if (config.isProtectData && App.needsUnmeteredNetwork(config.src)) {
            log.warn("Not connected to the broadband internet, stopping slideshow")
            showError("Network Not Up", "Not connected to an unmetered internet, stopping slideshow")
            return
        }

        // The network observer's result is asserted non-null; otherwise a constant true observable
        // lets the iterator proceed unconditionally.
        connectedAndUnmetered = if (config.isProtectData && App.getConfig().isCheckConnectedAndUnmetered) App.createNetworkConnectedAndUnmeteredObserver()!! else Observable(true)

        val photoIterator = PhotoIterator(this, config, connectedAndUnmetered)
        this.photoIterator = photoIterator
        val iterator = photoIterator.createIterator()
        // The iterator is started before it is handed to the downloader created below.
        iterator.start()

        // release a previously acquired instance before creating and acquiring a new one
        if (photoDownloaderHolder.isInstanceStillAvailable()) {
            photoDownloaderHolder.release()
        }
        photoDownloaderHolder.create(iterator, config.imageSizeFilter)
        // The listener is attached before paused is cleared, so state changes after the downloader
        // resumes reach it.
        photoDownloaderHolder.get().state.listeners.add(stateListener)
        photoDownloaderHolder.get().paused.value = false

        // Built from the window and the image switcher, and started last, so it exists only for a
        // fully started slideshow.
        dayNightScheduler = DayNightScheduler.fromConfig(window, imageSwitcher)
        dayNightScheduler?.start()
    }

    private val stateListener = object : Observer<PhotoDownloaderState> {
        // Never reset, so once any image has been shown in this service instance, later
        // NoMoreImages states leave the last photo on screen.
        private var encounteredImage = false

        override fun onChanged(newValue: PhotoDownloaderState) {
            App.ui {
                when {
                    newValue == PleaseWait -> {
                        show(Show.ProgressBar)
                    }
                    newValue is Image -> {
                        encounteredImage = true
                        nextPhoto(newValue.image)
                        show(Show.Image)
                        // The EXIF overlay is refreshed from the same state as the photo, keeping
                        // the two in step.
                        exif?.show(newValue.exif, newValue.localFile.file)
                    }
                    newValue is Error -> {
                        showError("Error", newValue.error)
                    }
                    newValue is TerminalError -> {
                        showError("Error", newValue.error)
                    }
                    newValue === NoMoreImages -> {
                        // An error appears only when the downloader finished without producing a
                        // single image.
                        if (!encounteredImage) {
                            showError("No Images Found", "Please make sure that there are photos located at ${config.src.humanReadableLocation}")
                        }
                    }
                }
            }
        }
    }

    override fun onDreamingStopped() {
        // Teardown runs in this order: stop status ticking, close the scheduler, unregister the
        // network observable, detach the listener, destroy the downloader, and only then call
        // super.
        statusUpdate.removeCallbacksAndMessages(null)
        dayNightScheduler?.closeQuietly()
        dayNightScheduler = null

        App.unregisterNetworkConnectedAndUnmeteredObservable(connectedAndUnmetered)

        // get() is called only while the holder is acquired, so the listener is removed only when
        // a downloader is present.
        if (photoDownloaderHolder.isAcquired) {
            photoDownloaderHolder.get().state.listeners.remove(stateListener)
        }
        photoDownloaderHolder.destroyNow()

        super.onDreamingStopped()
    }

    /**
     * Selects which of the three panels show() makes visible.
     */
    private enum class Show { ProgressBar, Image, Error }
}
