/*
 * Checks how the slideshow's photo view draws: motion from the photo effects, double-tap zoom in
 * recent-photos mode, and the background colour picked in the settings. Native graphics mode makes
 * rendered pixels comparable. idle(ms) advances Robolectric's main-looper clock instead of waiting
 * in real time. recentPhotosView() hosts a fresh RecentPhotosView in a bare activity and hands it
 * the generated picture.
 */
package sk.quabevan.photoframe.frame

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.ortiz.touchview.TouchImageView
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import sk.quabevan.photoframe.PhotoShowEffect
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.SettingsActivity
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.views
import sk.quabevan.photoframe.waitFor

/** How the slideshow shows a photo: the photo effects, zooming into a recent photo, the background colour. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SlideshowLookTest {
    private val app = RuntimeEnvironment.getApplication()


    /**
     * Advances the looper clock by ms and runs the tasks due by then; 0 runs only what is already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Draws v into a bitmap of its laid-out size; createBitmap throws if v has not been laid out
     * and its width or height is 0.
     */
    private fun render(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** A landscape picture whose every pixel differs from its neighbours. */
    private val picture: Bitmap = Bitmap.createBitmap(IntArray(600 * 300) { Color.rgb(it % 600 * 255 / 600, it / 600 * 255 / 300, it % 7 * 36) }, 600, 300, Bitmap.Config.ARGB_8888)

    /** The slideshow's photo view as PhotoFrameActivity lays it out, showing [picture]. */
    private fun recentPhotosView(): RecentPhotosView {
        // A plain Activity, so only the view under test is laid out.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = RecentPhotosView(activity)
        activity.setContentView(view)
        // The picture is also saved to disk, because Image wraps a local file along with the
        // bitmap.
        val file = File(activity.cacheDir, "photo.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        view.nextPhoto(Image(IFileSystem.LocalFile(IFileSystem.IFile(file.absolutePath, false, file.name, null), file, false), picture, null), "photo")
        idle()
        return view
    }

    @Test
    fun kenBurnsAndPanoramaMoveThePictureStaticKeepsIt() {
        // The preference is written before each new view is built, so every pass draws with its
        // own effect.
        for (effect in PhotoShowEffect.values()) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoShowEffect", effect.name).commit()
            val view = recentPhotosView()
            val first = render(view)
            idle(2000)
            // The message names the effect; the render must change within 2 s exactly when the
            // effect is not Static.
            assertEquals(effect.name, effect != PhotoShowEffect.Static, !first.sameAs(render(view)))
        }
    }

    @Test
    fun doubleTapZoomsIntoARecentPhoto() {
        val view = recentPhotosView()
        // Turns on history mode, then idle lets the view bring in its TouchImageView.
        view.isHistorySwipebackMode = true
        idle()
        val photo = views(view).filterIsInstance<TouchImageView>().single()
        // the recent photo is loaded off the main thread
        waitFor(5000) { photo.drawable }
        val unzoomed = render(photo)

        // Two down/up pairs 50 ms apart at the centre make one double tap.
        for (i in 0..1) {
            val t = SystemClock.uptimeMillis()
            // Both events share the down time t, so they form one gesture.
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, photo.width / 2f, photo.height / 2f, 0))
            idle(50)
            photo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, photo.width / 2f, photo.height / 2f, 0))
            idle(50)
        }
        // zoomed into the middle: the view's left edge now shows a part further in (redder) than the picture's left edge
        val zoomed = render(photo)
        val y = photo.height / 2
        // The picture's red rises from left to right (x = 0 gives 0, x = 300 gives 127), so
        // zooming toward the middle must raise the red at the left edge by more than 40.
        assertTrue(Color.red(zoomed.getPixel(0, y)) > Color.red(unzoomed.getPixel(0, y)) + 40)
    }

    @Test
    fun colourPickedInTheSettingsIsTheSlideshowBackground() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val fragment = settings.fragmentManager.findFragmentById(25) as PreferenceFragment
        // Imitates a tap on the backgroundColor preference, which opens the ColorPicker dialog.
        fragment.onPreferenceTreeClick(fragment.preferenceScreen, fragment.findPreference("backgroundColor"))
        val picker = ShadowDialog.getLatestDialog() as ColorPicker
        // Setting the first SeekBar to 200 shows up as the red channel of the colour expected
        // below.
        views(picker.window!!.decorView).filterIsInstance<SeekBar>()[0].progress = 200
        picker.findViewById<View>(R.id.okColorButton).performClick()

        // An empty folder, so no photo covers the background.
        val folder = File(Environment.getExternalStorageDirectory(), "DCIM/empty").apply { mkdirs() }
        val stream = StreamSource.gallery().apply { rootFiles = setOf(StreamSource.Root(IFileSystem.IFile(folder.absolutePath, true, folder.name, null))) }
        val intent = Intent(app, PhotoFrameActivity::class.java).putExtra("config", SlideshowConfig(StreamSource.SList.of(stream), false, true, false))
        val frame = Robolectric.buildActivity(PhotoFrameActivity::class.java, intent).setup().get()
        // The cast requires the background to be a ColorDrawable.
        assertEquals(Color.rgb(200, 42, 42), (frame.window.decorView.background as ColorDrawable).color)
    }
}
