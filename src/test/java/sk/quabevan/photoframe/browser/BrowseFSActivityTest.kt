/*
 * Drives the file browser activity under Robolectric over a camera folder holding two JPEGs and a
 * text file. It checks what each level lists, how the header's sort reorders a folder, what the
 * long-tap menu does and which slideshow an opened photo starts. Each test builds the activity
 * through browser(), which also sets the list field, then moves by tapping rows found by their
 * text. Every tap is followed by shown(), because that call waits for the new listing before the
 * next row is looked up. The last test runs the thumbnail loader over a file system that reports
 * itself as remote, and checks that no downloaded copy stays behind once the thumbnail is
 * delivered.
 */
package sk.quabevan.photoframe.browser

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.photoframe.frame.ImageSizeFilterEnum
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.ImageTypeSet
import sk.quabevan.photoframe.fs.LocalFileSystem
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailCache
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailLoader
import sk.quabevan.photoframe.host.MediaStoreProvider
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.views
import sk.quabevan.photoframe.waitFor

@RunWith(RobolectricTestRunner::class)
class BrowseFSActivityTest {

    /**
     * Set by browser(); item() and shown() search only under this recycler, so browser() must run
     * before either of them.
     */
    private lateinit var list: FileListRecycler

    /** The browser of the stored Gallery stream, over DCIM/Camera with b.jpg, a.jpg and notes.txt. */
    private fun browser(): BrowseFSActivity {
        // The files are written before the activity is built, so the first listing already sees
        // them; mkdirs also creates DCIM when it is absent.
        val camera = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        // Real 4x4 JPEG bytes rather than empty files, so anything that decodes them gets a valid
        // image.
        for (name in listOf("b.jpg", "a.jpg")) File(camera, name).outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A non-image next to the photos; the listing assertions expect it not to appear.
        File(camera, "notes.txt").writeText("not a photo")
        MediaStoreProvider.register()
        val app = RuntimeEnvironment.getApplication()
        // single() requires the stored stream list to hold exactly one source, which is passed as
        // the "source" extra; setup() takes the activity through create, start and resume.
        val browser = Robolectric.buildActivity(BrowseFSActivity::class.java, Intent(app, BrowseFSActivity::class.java).putExtra("source", StreamSource.SList.load(app).sources.single())).setup().get()
        // The window must contain exactly one FileListRecycler, or single() throws.
        list = views(browser.window.decorView).filterIsInstance<FileListRecycler>().single()
        return browser
    }

    /** The names the browser shows once it has listed the folder. */
    private fun shown(): List<String> =
        waitFor(5000) { views(list).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() } }.orEmpty()

    /**
     * Finds the first TextView whose text equals name, then walks up its parents to the nearest
     * clickable view, which is the row that takes the tap; throws NoSuchElementException if the
     * name is not listed.
     */
    private fun item(name: String) = views(list).filterIsInstance<TextView>().first { it.text == name }.let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.isClickable } }
    private fun open(name: String) = item(name).performClick()

    /** Long-taps [name] and picks the [choice]th entry of the menu it opens. */
    private fun menu(name: String, choice: Int) {
        // The tests use choice 0 to start a show from the photo and choice 2 to root the stream at
        // the folder, so reordering the menu changes these indices.
        item(name).performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
        // Runs the work the menu posted, so its effect is in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The slideshow [browser] started last. */
    private fun startedShow(browser: BrowseFSActivity) = (shadowOf(browser).nextStartedActivity.getSerializableExtra("config") as SlideshowConfig)

    @Test
    fun browsingTheGalleryListsItsFoldersAndPhotos() {
        browser()
        // shown() drops blank texts, so only the three labelled entries count, in this order.
        assertEquals(listOf("Folders", "Moments", "Phone Internal Memory"), shown())
        open("Folders")
        assertEquals(listOf("Camera"), shown())
        open("Camera")
        // notes.txt is left out, and the photos come by name even though b.jpg was written first.
        assertEquals(listOf("a.jpg", "b.jpg"), shown())
    }

    @Test
    fun theChosenSortReordersTheFolder() {
        val browser = browser()
        // Each shown() waits for a listing before the next open(); otherwise item() would search
        // the previous level's rows.
        shown(); open("Folders"); shown(); open("Camera")
        assertEquals(listOf("a.jpg", "b.jpg"), shown())
        // Relies on the sort button being the first clickable ImageView in the window.
        views(browser.window.decorView).filterIsInstance<ImageView>().first { it.isClickable }.performClick() // the header's sort button
        // The dialog lists the sorts in Sort enum order, so an ordinal is an item index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Sort.FileNameZA.ordinal)
        assertEquals(listOf("b.jpg", "a.jpg"), shown())
    }

    @Test
    fun rootingTheStreamAtAFolderStoresTheFolderAsItsOnlyRoot() {
        val browser = browser()
        shown(); open("Folders"); shown()
        menu("Camera", 2)
        // The list is reloaded from storage, and its one source now has a single root whose
        // absolute name is "Folders/Camera".
        assertEquals(listOf("Folders/Camera"), StreamSource.SList.load(browser).sources.single().rootFiles.map { it.root.absoluteFileName })
        assertTrue(browser.isFinishing)
    }

    @Test
    fun aPhotoIsShownAloneOrAsTheStartOfTheRest() {
        val browser = browser()
        shown(); open("Folders"); shown(); open("Camera"); shown()
        // A tap starts a show rooted at that photo alone, with no filtering by size.
        open("a.jpg")
        startedShow(browser).let {
            assertEquals(listOf("a.jpg"), it.src.sources.single().rootFiles.map { r -> r.root.name })
            assertEquals(ImageSizeFilterEnum.AllImages, it.imageSizeFilter)
        }
        // Long-tap entry 0 starts the same kind of single-photo show, here from b.jpg.
        menu("b.jpg", 0)
        assertEquals(listOf("b.jpg"), startedShow(browser).src.sources.single().rootFiles.map { it.root.name })
    }

    /** A remote folder: a read downloads the file into the given folder as a temporary copy. */
    private class Remote : LocalFileSystem() {
        override val isRemote = true
        /**
         * File.createTempFile makes a new "download….jpg" in directory on every read, so a copy
         * stays there unless its reader deletes it.
         */
        override fun read(file: IFileSystem.IFile, directory: File) =
            IFileSystem.LocalFile(file, File(file.id).copyTo(File.createTempFile("download", ".jpg", directory), true), true)
    }

    @Test
    fun aThumbnailMadeFromADownloadLeavesNoDownloadBehind() {
        val app = RuntimeEnvironment.getApplication()
        // The remote photos live in the app cache, apart from the Gallery fixture.
        val photos = File(app.cacheDir, "remote").apply { mkdirs() }
        File(photos, "a.jpg").outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val downloads = File(app.cacheDir, "downloads").apply { mkdirs() }
        val remote = Remote()
        // Listing the folder through the remote file system yields its one file; the callback
        // ignores intermediate results.
        val a = remote.list(IFileSystem.IFile(photos.absolutePath, true, "remote", null)) {}.single()
        // Downloads land in downloads, and thumbnails are kept under cacheDir/thumbnails for a
        // stream made only for this test.
        val loader = ThumbnailLoader(downloads, ThumbnailCache(File(app.cacheDir, "thumbnails"), StreamSource.create("t", StreamSource.Type.Gallery)).fillCache(remote), ImageTypeSet.BASIC)
        val shown = mutableListOf<String>()
        // The callback records the name of each file whose thumbnail arrives; waitFor below polls
        // until one has.
        loader.load(a) { f, _ -> shown += f.name }
        assertEquals(listOf("a.jpg"), waitFor { shown.takeIf { it.isNotEmpty() } })
        // Once the thumbnail is delivered, the downloads folder must be empty, meaning the copy
        // from Remote.read was removed.
        assertEquals(listOf<String>(), downloads.list()!!.toList())
    }
}
