/*
 * Runs the Box source end to end against a BoxStandIn server over a temporary folder. Sign-in from
 * MainActivity saves a Box stream source, and the file system built from it lists folders, reads a
 * photo and its thumbnail, and pages through all images. It then reports a deleted file as
 * FileNotFoundException, and finally the source is unlinked.
 */
package sk.quabevan.photoframe.fsimpl.box

import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.waitFor
import sk.quabevan.photoframe.writePhotos
import standin.box.BoxStandIn

/** The Box source against its replacement server (stubs/.../standin/box), signed in as the app does. */
@RunWith(RobolectricTestRunner::class)
class BoxFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun signsInListsPagesReadsThumbnailsSearchesAndLogsOut() {
        val root = tmp.newFolder("box")
        writePhotos(root, "Trip/a.jpg", "Trip/b.jpg", "Trip/c.jpg", "top.jpg")
        // With maxLimit 2, Trip's three photos cannot come back in a single page, so the listing
        // must follow pages.
        val server = BoxStandIn(root, "joe@example.com", maxLimit = 2).start()
        try {
            // + › Box: signed in at once as the replacement's user, the stream named after the user
            val home = Robolectric.buildActivity(MainActivity::class.java).setup()
            BoxAuthFragment.startAuthentication(home.get())
            // Sign-in does not finish at once, so waitFor polls the saved sources until a Box one
            // appears.
            val source = waitFor { StreamSource.SList.load(home.get()).sources.firstOrNull { it.type == StreamSource.Type.Box } }!!
            assertEquals("Box: joe", source.title)

            val fs = StreamSource.Type.Box.newFileSystem(source, home.get())
            // The root lists Trip before top.jpg, as the destructuring expects.
            val (trip, top) = fs.list(null) {}
            assertEquals("top.jpg", top.name)
            val photos = fs.list(trip) {}
            assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), photos.map { it.name })
            assertArrayEquals(File(root, "Trip/b.jpg").readBytes(), fs.read(photos[1], tmp.root).localCache.readBytes())
            val thumbnail = ImageIO.read(fs.getThumbnail(photos[1], tmp.root)!!.localCache)
            assertEquals(94 to 70, thumbnail.width to thumbnail.height)
            val all = fs.queryAllImages(false)
            // One request for 50 gets all four images across both folders, and the next call
            // returns null to mark the end.
            assertEquals(listOf("a.jpg", "b.jpg", "c.jpg", "top.jpg"), all.next(50)!!.map { it.name })
            assertNull(all.next(50))
            // Removing the file on the server after listing makes the read fail with
            // FileNotFoundException.
            File(root, "Trip/c.jpg").delete()
            assertEquals(FileNotFoundException::class.java, runCatching { fs.read(photos[2], tmp.root) }.exceptionOrNull()?.javaClass)

            // deleting the stream logs the user out
            StreamSource.Type.Box.unlink(home.get())
            assertFalse(StreamSource.Type.Box.isLinked(home.get()))
        } finally {
            server.stop(0)
        }
    }
}
