package sk.quabevan.photoframe.frame

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.StreamSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFrameActivityTest {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    @Test
    fun folderSlideshowShowsItsPhotosOneAfterAnotherUnderTheClock() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slideshowDelay", "500").commit()
        val folder = File(Environment.getExternalStorageDirectory(), "DCIM/trip").apply { mkdirs() }
        listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { i, color ->
            File(folder, "$i.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val trip = StreamSource.gallery().apply { rootFiles = setOf(StreamSource.Root(IFileSystem.IFile(folder.absolutePath, true, folder.name, null))) }
        val config = SlideshowConfig(StreamSource.SList.of(trip), false, true, false)
        val frame = Robolectric.buildActivity(PhotoFrameActivity::class.java, Intent(app, PhotoFrameActivity::class.java).putExtra("config", config)).setup().get()
        val switcher = views(frame.window.decorView).filterIsInstance<ImageSwitcher>().single()

        val shown = mutableListOf<Int>()
        val end = System.currentTimeMillis() + 10000
        while (shown.size < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            val color = ((switcher.currentView as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
            if (color != null && color != shown.lastOrNull()) shown += color
        }
        // the folder's photos by name, over and over (the show may have begun before the activity was up)
        val cycle = listOf(Color.RED, Color.GREEN, Color.BLUE)
        assertTrue("$shown", (cycle + cycle + cycle).windowed(4).contains(shown))
        val clock = views(frame.window.decorView).filterIsInstance<ClockView>().single()
        assertTrue(clock.isShown && views(clock).filterIsInstance<TextView>().any { Regex("\\d?\\d:\\d\\d.*").matches(it.text) })
    }
}
