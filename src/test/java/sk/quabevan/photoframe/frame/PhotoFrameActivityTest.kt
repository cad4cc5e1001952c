/*
 * Starts the slideshow activity under Robolectric with native graphics, over a folder of
 * solid-colour PNGs, and checks what it shows and does. It covers photos in name order under a
 * clock and battery line, pausing and stepping through history with the D-pad, sharing and setting
 * a wallpaper through the FileProvider, and night dimming with a background image and music. Each
 * test writes its preferences first, then calls slideshow(), which keeps the activity's controller
 * in lifecycle so later lifecycle steps can be driven. The show runs on its own threads, so time
 * passes as real sleeps while the main looper is idled, not by advancing a paused clock.
 */
package sk.quabevan.photoframe.frame

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.content.FileProvider
import android.support.v7.widget.ShareActionProvider
import android.view.KeyEvent
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.isKeepScreenOn
import sk.quabevan.photoframe.views

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFrameActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the texts of views that are currently shown, so hidden overlays are not counted.
     */
    private fun texts(frame: Activity) = views(frame.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Runs the main looper for [ms] real milliseconds, the slideshow's threads alongside. */
    private fun runFor(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }

    /** The last [slideshow]'s lifecycle, as the system drives it. */
    private lateinit var lifecycle: ActivityController<PhotoFrameActivity>

    /** A slideshow of the folder DCIM/trip holding one PNG of each colour, named 0.png, 1.png, ... */
    private fun slideshow(vararg colors: Int): PhotoFrameActivity {
        // The delay preference is written as a string before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slideshowDelay", "500").commit()
        val folder = File(Environment.getExternalStorageDirectory(), "DCIM/trip").apply { mkdirs() }
        // Colour i becomes an 8x8 solid PNG named i.png, so name order matches the order of the
        // colours passed in.
        colors.forEachIndexed { i, color ->
            File(folder, "$i.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Roots the Gallery stream at the trip folder alone.
        val trip = StreamSource.gallery().apply { rootFiles = setOf(StreamSource.Root(IFileSystem.IFile(folder.absolutePath, true, folder.name, null))) }
        val config = SlideshowConfig(StreamSource.SList.of(trip), false, true, false)
        // setup() runs create, start and resume, so the show may already be running when this
        // returns.
        lifecycle = Robolectric.buildActivity(PhotoFrameActivity::class.java, Intent(app, PhotoFrameActivity::class.java).putExtra("config", config)).setup()
        return lifecycle.get()
    }

    @Test
    fun folderSlideshowShowsItsPhotosOneAfterAnotherUnderTheClock() {
        // Battery status is turned on so the clock shows the percentage checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showBatteryStatus", true).commit()
        val frame = slideshow(Color.RED, Color.GREEN, Color.BLUE)
        val switcher = views(frame.window.decorView).filterIsInstance<ImageSwitcher>().single()

        val shown = mutableListOf<Int>()
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, recording the top-left pixel of the switcher's current image each
        // time it changes, until four colours are seen; repeated frames of the same photo collapse
        // into one entry.
        while (shown.size < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            // Null while the current view holds no bitmap drawable, for example before the first
            // photo.
            val color = ((switcher.currentView as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
            if (color != null && color != shown.lastOrNull()) shown += color
        }
        // the folder's photos by name, over and over (the show may have begun before the activity was up)
        val cycle = listOf(Color.RED, Color.GREEN, Color.BLUE)
        // Any four shows in a row must form a window of RGBRGBRGB; for example, [GREEN, BLUE, RED,
        // GREEN] passes.
        assertTrue("$shown", (cycle + cycle + cycle).windowed(4).contains(shown))
        val clock = views(frame.window.decorView).filterIsInstance<ClockView>().single()
        // The time must be one or two digits, a colon and two digits, followed by anything, such
        // as "9:05 PM".
        assertTrue(clock.isShown && views(clock).filterIsInstance<TextView>().any { Regex("\\d?\\d:\\d\\d.*").matches(it.text) })
        // The battery reading is digits followed by a percent sign, such as "80%".
        assertTrue(views(clock).filterIsInstance<TextView>().any { it.isShown && Regex("\\d+%").matches(it.text) })
        // Back leaves the slideshow; once destroyed, it no longer refreshes its status line
        frame.onBackPressed()
        lifecycle.pause().stop().destroy()
        // statusUpdate and statusUpdater are private fields read by reflection, so renaming either
        // breaks this line; after destroy no updater callback may be pending.
        assertFalse(ReflectionHelpers.getField<Handler>(frame, "statusUpdate").hasCallbacks(ReflectionHelpers.getField(frame, "statusUpdater")))
    }

    @Test
    fun pauseStopsTheShowAndTheKeysGoBackAndForthInItsHistoryWithTheExif() {
        val frame = slideshow(Color.RED, Color.GREEN, Color.BLUE)
        // Runs the show for 1.5 s before the first key.
        runFor(1500)
        // Each key is followed by 600 ms of running, so the activity's reaction is in place before
        // the next check.
        fun key(code: Int) = frame.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)).also { runFor(600) }
        // Centre pauses the show, and the action bar appears while it is paused.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(frame.supportActionBar!!.isShowing)
        assertTrue(texts(frame).contains("trip")) // the EXIF overlay names the photo's folder
        key(KeyEvent.KEYCODE_DPAD_DOWN) // the EXIF pane opens, naming the photo
        // The one shown text that is a single-digit file name such as "1.png"; throws if there is
        // none or more than one.
        fun shown() = texts(frame).single { Regex("\\d\\.png").matches(it) }
        val paused = shown()
        // 1.5 s with no change shows that the pause holds.
        runFor(1500)
        assertEquals(paused, shown())
        // Left steps back to an earlier photo in the history, and Right returns to the paused one.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        val previous = shown()
        assertNotEquals(paused, previous)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(paused, shown())
        // A second centre press hides the action bar again.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(frame.supportActionBar!!.isShowing)
    }

    @Test
    fun thePhotoShownIsSharedAndSetAsWallpaperThroughTheAppsFileProvider() {
        // FileProvider keeps its roots in a static, which outlives an earlier test's emulated storage
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val frame = slideshow(Color.RED)
        runFor(1000)
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/trip/0.png")
        // The menu item is selected directly through RoboMenuItem, without opening a menu.
        frame.onOptionsItemSelected(RoboMenuItem(R.id.set_as_wallpaper))
        // The started activity is a chooser, and the intent it wraps is stored under EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_ATTACH_DATA, chooser.action)
        // Reads the content URI back through the resolver and compares its bytes with the photo
        // file, showing that the URI resolves to that file.
        assertEquals(photo.readBytes().toList(), app.contentResolver.openInputStream(chooser.data!!)!!.readBytes().toList())
        // the share button's intent, kept in its (package-private) chooser model
        val model = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context::class.java, String::class.java).apply { isAccessible = true }.invoke(null, frame, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
        val share = model.javaClass.getMethod("getIntent").apply { isAccessible = true }.invoke(model) as Intent
        // The share intent streams the same content URI that the wallpaper chooser received.
        assertEquals(chooser.data, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun atNightTheScreenIsDimmedOverTheBackgroundImageWithMusicAndTheKeepScreenOnToggle() {
        // For example, at 15:20 this gives 3, so the day is 03:00 to 03:01 and now falls in the
        // night.
        val hour = (java.time.LocalTime.now().hour + 12) % 24 // the day is a minute, half a day from now
        // An 8x8 bitmap saved as PNG to serve as the background image.
        val image = File(app.filesDir, "bg.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // 100 zero bytes rather than real audio; ShadowMediaPlayer below supplies the media info.
        val music = File(app.filesDir, "music.mp3").apply { writeBytes(ByteArray(100)) }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("startOfDay", "$hour:00").putString("endOfDay", "$hour:01")
            .putBoolean("controlScreenBrightness", true).putString("nightBrightness", "10").putBoolean("isDimImage", true).putString("nightDimming", "60")
            .putString("slideshowBackgroundImage", image.absolutePath).putString("slideshowBackgroundMusic", music.absolutePath)
            .putBoolean("isKeepScreenOn", false).commit()
        // Every data source is reported as 60 000 ms long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val frame = slideshow(Color.RED)
        // The test expects a nightBrightness of "10" to become a window brightness of 0.1.
        assertEquals(0.1f, frame.window.attributes.screenBrightness, 0.001f)
        // nightDimming "60" leaves the switcher at alpha 0.4, which is 1 − 60/100.
        assertEquals(0.4f, views(frame.window.decorView).filterIsInstance<ImageSwitcher>().single().alpha, 0.001f)
        assertTrue(frame.window.decorView.background is BitmapDrawable)
        // The activity's mediaPlayer field wraps the MediaPlayer in a field named mp; both are
        // read by reflection.
        val player = ReflectionHelpers.getField<MediaPlayer>(ReflectionHelpers.getField(frame, "mediaPlayer"), "mp")
        assertTrue(player.isPlaying && player.isLooping)
        // The preference turned keep-screen-on off, and the menu toggle turns it back on.
        assertFalse(frame.isKeepScreenOn)
        frame.onOptionsItemSelected(RoboMenuItem(R.id.toggle_keep_screen_on))
        assertTrue(frame.isKeepScreenOn)
    }
}
