/*
 * Adds an iCloud shared album through AddICloudShareActivity against an ICloudStandIn server over
 * a temporary folder. A link without a token after # is refused with an alert that names the link.
 * A link ending in ICloudStandIn.TOKEN saves a source, whose file system then lists and reads the
 * photos and reports a deleted photo as FileNotFoundException.
 */
package sk.quabevan.photoframe.fsimpl.icloud

import android.view.View
import android.widget.EditText
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.waitFor
import sk.quabevan.photoframe.writePhotos
import standin.icloud.ICloudStandIn

/** The iCloud shared-album source against its replacement server (stubs/.../standin/icloud), added from its link as the app does. */
@RunWith(RobolectricTestRunner::class)
class ICloudFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun addsTheAlbumFromItsLinkListsAndReadsThePhotosAtTheScreensSize() {
        val root = tmp.newFolder("album")
        writePhotos(root, "red.jpg")
        // small.jpg is made smaller than the screen, and its read is compared byte for byte with
        // the file.
        writePhotos(root, "B/small.jpg", width = 200, height = 100)
        val server = ICloudStandIn(root).start()
        try {
            val add = Robolectric.buildActivity(AddICloudShareActivity::class.java).setup().get()
            // Fills the link field and clicks connect, using the same activity for both attempts.
            fun connect(link: String) {
                add.findViewById<EditText>(R.id.publicSharedFolderLink).setText(link)
                add.findViewById<View>(R.id.connect).performClick()
            }
            // This bare album URL has nothing after #, so parsing fails and an alert appears
            // instead of a source.
            connect("https://www.icloud.com/sharedalbum/")
            assertEquals("Failed to parse https://www.icloud.com/sharedalbum/: Not a link to a public iCloud shared album: https://www.icloud.com/sharedalbum/",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

            connect("https://www.icloud.com/sharedalbum/#${ICloudStandIn.TOKEN}")
            val source = waitFor { StreamSource.SList.load(add).sources.firstOrNull { it.type == StreamSource.Type.ICloud } }!!
            // The source keeps only the token, not the whole link.
            assertEquals(ICloudStandIn.TOKEN, source.url)

            val fs = StreamSource.Type.ICloud.newFileSystem(source, add)
            val photos = fs.list(null) {}
            // Only the two photos are listed, with small.jpg from B first; folder B gets no entry
            // of its own.
            assertEquals(listOf("small.jpg", "red.jpg"), photos.map { it.name })
            assertArrayEquals(File(root, "B/small.jpg").readBytes(), fs.read(photos[0], tmp.root).localCache.readBytes())
            // the 470-pixel screen gets the derivative scaled to 342 pixels, not the 800-pixel photo
            val red = ImageIO.read(fs.read(photos[1], tmp.root).localCache)
            assertEquals(342 to 256, red.width to red.height)
            File(root, "red.jpg").delete()
            assertEquals(FileNotFoundException::class.java, runCatching { fs.read(photos[1], tmp.root) }.exceptionOrNull()?.javaClass)
        } finally {
            server.stop(0)
        }
    }
}
