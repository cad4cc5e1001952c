package sk.quabevan.photoframe.fsimpl.onedrive

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import standin.onedrive.OneDriveStandIn

/** The OneDrive source against its replacement server (stubs/.../standin/onedrive), signed in as the app does. */
@RunWith(RobolectricTestRunner::class)
class OneDriveFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun signsInListsPagesReadsAndUnlinks() {
        val root = tmp.newFolder("onedrive")
        writePhotos(root, "Trip/a.jpg", "Trip/b.jpg", "Trip/c.jpg", width = 80, height = 60)
        // With a page size of 2, the three photos span two pages, so the a, b, c listing only
        // matches if the file system follows the second page.
        val server = OneDriveStandIn(root, pageSize = 2).start()
        try {
            // + › OneDrive
            val home = Robolectric.buildActivity(MainActivity::class.java).setup()
            OneDriveAuth(home.get()).startAuthentication()
            val source = waitFor { StreamSource.SList.load(home.get()).sources.firstOrNull { it.type == StreamSource.Type.OneDrive } }!!

            val fs = StreamSource.Type.OneDrive.newFileSystem(source, home.get())
            val trip = fs.list(null) {}.single()
            val photos = fs.list(trip) {}
            assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), photos.map { it.name })
            assertArrayEquals(File(root, "Trip/b.jpg").readBytes(), fs.read(photos[1], tmp.root).localCache.readBytes())
            File(root, "Trip/c.jpg").delete()
            // The exception class is compared exactly, so the read must throw
            // FileNotFoundException itself and not a subclass or a wrapper.
            assertEquals(FileNotFoundException::class.java, runCatching { fs.read(photos[2], tmp.root) }.exceptionOrNull()?.javaClass)

            // deleting the stream unlinks the account: the client is forgotten
            StreamSource.Type.OneDrive.unlink(home.get())
            assertFalse(StreamSource.Type.OneDrive.isLinked(home.get()))
            // The same exact comparison here expects a plain IOException, which shows that the
            // photo listed earlier can no longer be fetched once the client is forgotten.
            assertEquals(IOException::class.java, runCatching { fs.read(photos[0], tmp.root) }.exceptionOrNull()?.javaClass)
        } finally {
            server.stop(0)
        }
    }
}
