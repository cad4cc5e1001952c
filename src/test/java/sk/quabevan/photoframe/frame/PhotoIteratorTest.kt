/*
 * Builds the slideshow's photo iterator the way the activity does and checks the order and date
 * filtering of what it returns. Before each test, makeFolder writes five images with set ages, one
 * of them in a subfolder, plus a text file. slideshow() starts the iterator, takes count photos
 * and closes it.
 */
package sk.quabevan.photoframe.frame

import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.quabevan.photoframe.fs.DateBasedFilter
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.Observable

@RunWith(RobolectricTestRunner::class)
class PhotoIteratorTest {
    private val folder = File(Environment.getExternalStorageDirectory(), "DCIM/trip")

    @Before
    fun makeFolder() {
        // The age is set through lastModified; 100 days is 8 640 000 000 ms, more than an Int
        // holds, so the Long literal is needed.
        fun image(path: String, ageDays: Int) = File(folder, path).apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setLastModified(System.currentTimeMillis() - ageDays * 86400000L)
        }
        // Ages in days: a.png 0, b.jpg 1, sub/d.jpg 2, c.jpg 3, old.jpg 100.
        image("b.jpg", 1); image("a.png", 0); image("c.jpg", 3); image("old.jpg", 100); image("sub/d.jpg", 2)
        File(folder, "notes.txt").writeText("not an image")
    }

    /** Builds and starts the iterator as PhotoFrameActivity does for a Gallery stream rooted at [folder]. */
    private fun slideshow(isRandom: Boolean, dateFilter: DateBasedFilter?, count: Int): List<String> {
        val src = StreamSource.gallery().apply { rootFiles = setOf(StreamSource.Root(IFileSystem.IFile(folder.absolutePath, true, folder.name, null))) }
        val config = SlideshowConfig(StreamSource.SList.of(src), isRandom, true, false, dateFilter, 0f)
        // start() must run before next().
        val iterator = PhotoIterator(RuntimeEnvironment.getApplication(), config, Observable(true)).createIterator().apply { start() }
        // use closes the iterator after count calls; each path is relative to folder, such as
        // "sub/d.jpg".
        return iterator.use { List(count) { iterator.next()!!.localCache.relativeTo(folder).path } }
    }

    @Test
    fun sequentialSlideshowShowsEveryImageOnceByNameThenStartsOver() {
        // In order by name, the subfolder's photo comes after the files beside it, the text file
        // is skipped, and the sixth call wraps back to a.png.
        assertEquals(listOf("a.png", "b.jpg", "c.jpg", "old.jpg", "sub/d.jpg", "a.png"), slideshow(false, null, 6))
    }

    @Test
    fun randomSlideshowShowsEveryImageWithinTheDateFilterOnce() {
        // -10..2 drops old.jpg at 100 days, so four draws must return the other four images, each
        // once.
        val images = slideshow(true, DateBasedFilter(dayRange = -10..2, ignoreYear = false), 4)
        assertEquals(setOf("a.png", "b.jpg", "c.jpg", "sub/d.jpg"), images.toSet())
    }
}
