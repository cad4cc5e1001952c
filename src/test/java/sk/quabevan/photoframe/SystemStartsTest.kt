/*
 * Each test feeds the app one system entry point and follows it to what appears on screen.
 * Receivers, alarms, services and activities are driven by hand through Robolectric shadows.
 * started() picks activities out of the app's queue of started intents. stream() writes a
 * one-colour PNG into a folder on external storage and returns a gallery stream rooted there, so
 * the pixel of a shown bitmap reveals which stream the slideshow chose.
 */
package sk.quabevan.photoframe

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.media.MediaRouter
import android.view.View
import android.webkit.WebView
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import sk.quabevan.photoframe.chromecast.PresentationService
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.frame.DaydreamService
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.tv.BrowserTVActivity
import sk.quabevan.photoframe.util.android.openInBrowser

/** What the system starts: boot, the power cable, automation, the dream, a Cast device, a television. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SystemStartsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Pulls started intents until one targets cls, discarding others; if the queue runs out first,
     * first() throws NoSuchElementException.
     */
    private fun started(cls: Class<*>) = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == cls.name }

    /** App keeps the running slideshow in a static, which outlives a test */
    @Before
    fun noSlideshowRuns() = App.setCurrentPhotoFrameActivity(null)

    /** A stream of the phone's [folder], which holds one photo of [color]. */
    private fun stream(folder: String, color: Int) = File(Environment.getExternalStorageDirectory(), folder).let { dir ->
        dir.mkdirs()
        // An 8x8 bitmap filled with color, so its pixel (0,0) later identifies the photo on
        // screen.
        File(dir, "photo.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The gallery stream is narrowed to this single folder as its only root.
        StreamSource.gallery().apply { rootFiles = setOf(StreamSource.Root(IFileSystem.IFile(dir.absolutePath, true, dir.name, null))) }
    }

    @Test
    fun bootStartsTheSlideshowAfterFiveSecondsAndTheCableStopsAndStartsIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showSlideshowOnStart", true).putBoolean("isDelaySlideshowOnBoot", true)
            .putBoolean("isStartSlideshowOnPowerConnected", true).putBoolean("isStopSlideshowOnPowerDisconnected", true).commit()
        // Android 8+ gives the cable's broadcasts only to receivers registered at run time
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is PowerConnectedBroadcastReceiver }.forEach { app.unregisterReceiver(it.broadcastReceiver) }

        // The boot broadcast is delivered by calling the receiver directly; with the boot delay
        // on, it schedules an alarm instead of starting an activity.
        PowerConnectedBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm must fire about 5000 ms from now, allowing 1000 ms either way.
        assertEquals(System.currentTimeMillis() + 5000.0, alarm.triggerAtTime.toDouble(), 1000.0)
        // Handing the alarm's saved intent back to the receiver plays the alarm firing, which must
        // start PhotoFrameActivity.
        PowerConnectedBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val frame = Robolectric.buildActivity(PhotoFrameActivity::class.java, started(PhotoFrameActivity::class.java)).setup()

        // The service started alongside is built from its queued intent; its foreground
        // notification text shows that it is listening.
        val power = Robolectric.buildService(Android26PowerService::class.java, shadowOf(app).nextStartedService).create().get()
        assertEquals("Listening for cable plug/unplug", shadowOf(power).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The disconnect goes through sendBroadcast and is handled only once idle() runs the main
        // looper.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle()
        // Unplugging must finish the running slideshow.
        assertTrue(frame.get().isFinishing)
        // The finished activity is carried through pause, stop and destroy, as the system would,
        // before the cable is plugged back in.
        frame.pause().stop().destroy()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        // started() throws unless plugging in started PhotoFrameActivity again.
        started(PhotoFrameActivity::class.java)
    }

    @Test
    fun theSlideshowStartedWithoutExtrasShowsTheStartupStreams() {
        val trip = stream("DCIM/trip", Color.RED)
        StreamSource.SList.of(stream("DCIM/Camera", Color.BLUE), trip).save(app)
        // Only the trip stream is marked for startup, so a red pixel proves the blue Camera stream
        // was left out.
        App.config.setShowStreamsOnStart(setOf(trip.id))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAutoStartRandom", false).commit()

        // No config extra is given, so the activity has to find its streams from the startup
        // setting.
        val frame = Robolectric.buildActivity(PhotoFrameActivity::class.java, Intent(app, PhotoFrameActivity::class.java)).setup().get()
        val switcher = views(frame.window.decorView).filterIsInstance<ImageSwitcher>().single()
        // Polls until a bitmap is shown and then compares its top-left pixel.
        assertEquals(Color.RED, waitFor { ((switcher.currentView as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) })
    }

    @Test
    fun theDreamStartsAndWithoutThePurchaseAsksForIt() {
        val dream = Robolectric.buildService(DaydreamService::class.java).create().get()
        // the window the system lends a dream
        ReflectionHelpers.setField(dream, "mWindow", Robolectric.buildActivity(Activity::class.java).setup().get().window)
        // With a window set, the dream's attach and start callbacks are called by hand in the
        // order the system uses.
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        idle()
        // Without the purchase, the dream shows the unlock request instead of photos.
        assertTrue(texts(dream.window.decorView).contains("Please unlock the Daydreaming feature in the PhotoCloud Settings"))
    }

    @Test
    fun choosingTheCastDeviceShowsTheSlideshowOnItsDisplay() {
        // Adds a second display; its id is compared with the image's display below.
        val display = ShadowDisplayManager.addDisplay("w1280dp-h720dp", "Cast device")
        val config = SlideshowConfig(StreamSource.SList.of(stream("DCIM/Camera", Color.RED)), false, true, false)
        Robolectric.buildActivity(PhotoFrameActivity::class.java, Intent(app, PhotoFrameActivity::class.java).putExtra("config", config)).setup()
        // Selecting the only media route plays the user picking the Cast device, and the service
        // this leads to is then built from the next started-service intent.
        MediaRouter.getInstance(app).run { selectRoute(routes.single()) }
        // startCommand runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(PresentationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        val image = PresentationService.getImageView()!!
        // The image view must be attached to the added display, not the phone's own.
        assertEquals(display, image.display.displayId)
        assertEquals(Color.RED, waitFor { (image.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) })
    }

    @Test
    fun aTelevisionGetsTheTvHomeAndOpensPagesInTheAppsBrowser() {
        // Switching the UI mode to television before the activity is built gives MainActivity its
        // TV home with these three entries.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(home.window.decorView).containsAll(listOf("Play All Streams", "Add New Stream", "Settings")))

        // On a television, opening a page must start BrowserTVActivity, whose WebView loads the
        // same URL.
        home.openInBrowser("https://example.com/page")
        val browser = Robolectric.buildActivity(BrowserTVActivity::class.java, started(BrowserTVActivity::class.java)).setup().get()
        assertEquals("https://example.com/page", shadowOf(views(browser.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl)
    }
}
