package sk.quabevan.photoframe.browser

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.photoframe.host.MediaStoreProvider
import sk.quabevan.photoframe.stream.StreamSource

@RunWith(RobolectricTestRunner::class)
class BrowseFSActivityTest {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    @Test
    fun browsingTheGalleryListsItsFoldersAndPhotos() {
        val camera = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        for (name in listOf("b.jpg", "a.jpg")) File(camera, name).outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        File(camera, "notes.txt").writeText("not a photo")
        MediaStoreProvider.register()
        val app = RuntimeEnvironment.getApplication()
        val browser = Robolectric.buildActivity(BrowseFSActivity::class.java, Intent(app, BrowseFSActivity::class.java).putExtra("source", StreamSource.gallery())).setup().get()
        val list = views(browser.window.decorView).filterIsInstance<FileListRecycler>().single()
        /** The names the browser shows once it has listed the folder. */
        fun shown(): List<String> {
            val end = System.currentTimeMillis() + 5000
            var names: List<String>
            do {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                names = views(list).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
            } while (names.isEmpty() && System.currentTimeMillis() < end)
            return names
        }
        fun open(name: String) = views(list).filterIsInstance<TextView>().first { it.text == name }.let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.isClickable } }.performClick()

        assertEquals(listOf("Folders", "Moments", "Phone Internal Memory"), shown())
        open("Folders")
        assertEquals(listOf("Camera"), shown())
        open("Camera")
        assertEquals(listOf("a.jpg", "b.jpg"), shown())
    }
}
