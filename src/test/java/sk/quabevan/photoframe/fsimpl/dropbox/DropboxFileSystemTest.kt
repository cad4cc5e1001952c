/*
 * Walks the Dropbox sign-in as the app does, against a DropboxStandIn server, then uses the file
 * system of the saved stream source. Sign-in passes through three steps: MainActivity starts
 * DropboxAuth, that opens DropboxAuthActivity, and that starts a browser on the sign-in page. The
 * test fetches that page itself and hands its redirect back to DropboxAuthActivity as a new
 * intent. Once home resumes, the source is saved, and its file system lists, reads and gets a
 * thumbnail. It then fails on a deleted file, and finally the account is unlinked.
 */
package sk.quabevan.photoframe.fsimpl.dropbox

import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.waitFor
import sk.quabevan.photoframe.writePhotos
import standin.dropbox.DropboxStandIn

/** The Dropbox source against its replacement server (stubs/.../standin/dropbox), signed in as the app does. */
@RunWith(RobolectricTestRunner::class)
class DropboxFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun signsInListsPagesReadsThumbnailsAndUnlinks() {
        val root = tmp.newFolder("dropbox")
        writePhotos(root, "Trip/a.jpg", "Trip/b.jpg", "Trip/c.jpg")
        // With pageSize 2, Trip's three photos come back in more than one page.
        val server = DropboxStandIn(root, "joe@example.com", pageSize = 2).start()
        try {
            // + › Dropbox: the sign-in page's redirect goes back to DropboxAuthActivity, as the browser hands it on
            val home = Robolectric.buildActivity(MainActivity::class.java).setup()
            DropboxAuth.startAuthentication(home.get())
            // Lets queued main-thread tasks run, so the activity they start is recorded before it
            // is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val auth = Robolectric.buildActivity(DropboxAuthActivity::class.java, shadowOf(App.get()).nextStartedActivity).setup()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Plays the browser by opening the sign-in URL directly. Redirects are not followed,
            // so the Location header, which leads back to the app, can be read.
            val page = URL(shadowOf(App.get()).nextStartedActivity.dataString).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            auth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
            // Home is paused and resumed, as when the user comes back from the browser.
            home.pause().resume()
            val source = waitFor { StreamSource.SList.load(home.get()).sources.firstOrNull { it.type == StreamSource.Type.Dropbox } }!!
            assertEquals("joe@example.com", source.title)

            val fs = StreamSource.Type.Dropbox.newFileSystem(source, home.get())
            val trip = fs.list(null) {}.single()
            val photos = fs.list(trip) {}
            // Dropbox ids are full paths from the account root, starting with a slash.
            assertEquals(listOf("/Trip/a.jpg", "/Trip/b.jpg", "/Trip/c.jpg"), photos.map { it.id })
            assertArrayEquals(File(root, "Trip/b.jpg").readBytes(), fs.read(photos[1], tmp.root).localCache.readBytes())
            val thumbnail = ImageIO.read(fs.getThumbnail(photos[1], tmp.root)!!.localCache)
            assertEquals(128 to 96, thumbnail.width to thumbnail.height)
            File(root, "Trip/c.jpg").delete()
            assertEquals(FileNotFoundException::class.java, runCatching { fs.read(photos[2], tmp.root) }.exceptionOrNull()?.javaClass)

            // deleting the stream unlinks the account: a new add signs in again
            StreamSource.Type.Dropbox.unlink(home.get())
            // Unlinking is checked on DropboxManager itself.
            assertFalse(DropboxManager.get().isLinked)
        } finally {
            server.stop(0)
        }
    }
}
