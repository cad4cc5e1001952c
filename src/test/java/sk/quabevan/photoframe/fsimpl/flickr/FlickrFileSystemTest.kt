package sk.quabevan.photoframe.fsimpl.flickr

import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import standin.flickr.FlickrStandIn

/** The Flickr source against its replacement server (stubs/.../standin/flickr), signed in as the app does. */
@RunWith(RobolectricTestRunner::class)
class FlickrFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun signsInListsPhotosetsReadsThumbnailsAndUnlinks() {
        val root = tmp.newFolder("flickr", "Trip").parentFile
        writePhotos(root, "Trip/a.jpg", "Trip/b.jpg", "top.jpg", width = 2000, height = 1000)
        val server = FlickrStandIn(root, "joe").start()
        try {
            // + › Flickr: the authorize page's redirect to the callback comes back to MainActivity (singleTop) as a new intent,
            // between a pause and a resume as Android delivers it
            val home = Robolectric.buildActivity(MainActivity::class.java).setup()
            FlickrAuth.startAuthentication(home.get())
            val page = URL(waitFor { shadowOf(App.get()).nextStartedActivity?.dataString }!!).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            home.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).resume()
            val source = waitFor { StreamSource.SList.load(home.get()).sources.firstOrNull { it.type == StreamSource.Type.Flickr } }!!
            assertEquals("Flickr: joe", source.title)

            val fs = StreamSource.Type.Flickr.newFileSystem(source, home.get())
            val (galleries, albums, all) = fs.list(null) {}
            assertEquals(emptyList<Any>(), fs.list(galleries) {})
            val trip = fs.list(albums) {}.single()
            assertEquals("Trip", trip.name)
            val photos = fs.list(trip) {}
            assertEquals(listOf("a.jpg", "b.jpg"), photos.map { it.name })
            assertEquals(3, fs.list(all) {}.size)
            val query = fs.queryAllImages(false)
            assertEquals(3, query.next(20)!!.size)
            assertNull(query.next(20))
            // the slideshow reads the 1600 pixel size, the browser the thumbnail that fits the screen
            val photo = ImageIO.read(fs.read(photos[1], tmp.root).localCache)
            assertEquals(1600 to 800, photo.width to photo.height)
            val thumbnail = ImageIO.read(fs.getThumbnail(photos[1], tmp.root)!!.localCache)
            assertEquals(2, thumbnail.width / thumbnail.height)
            File(root, "Trip/b.jpg").delete()
            assertEquals(FileNotFoundException::class.java, runCatching { fs.read(photos[1], tmp.root) }.exceptionOrNull()?.javaClass)

            // deleting the stream unlinks the account: a new add signs in again
            StreamSource.Type.Flickr.unlink(home.get())
            assertFalse(FlickrAuth.isLinked())
        } finally {
            server.stop(0)
        }
    }
}
