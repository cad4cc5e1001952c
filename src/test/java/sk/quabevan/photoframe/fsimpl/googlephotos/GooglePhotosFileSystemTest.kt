package sk.quabevan.photoframe.fsimpl.googlephotos

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailCache
import sk.quabevan.photoframe.fsimpl.google.turnsTheScreenWhileConnecting
import sk.quabevan.photoframe.fsimpl.google.withGoogleSource
import sk.quabevan.photoframe.stream.StreamSource

/**
 * The Google Photos source against its replacement server (stubs/.../standin/google), signed in as the app does: the
 * device's account picked in Play services' picker, its token from Play services as the host plays them.
 */
@RunWith(RobolectricTestRunner::class)
class GooglePhotosFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun signsInListsAlbumsAndLibraryReadsSizedPhotosAndAsksConsentOnceRevoked() = withGoogleSource(tmp.newFolder("photos"),
        listOf("A/red.jpg", "A/green.jpg", "A/blue.jpg", "B/cyan.jpg", "top.jpg"), StreamSource.Type.GooglePhotos, { GoogleAuth2.startAuthentication(it) }) { google, fs ->
        val albums = fs.list(null) {}
        assertEquals(listOf("A", "B"), albums.map { it.name })
        val photos = fs.list(albums[0]) {}
        assertEquals(listOf("blue.jpg", "green.jpg", "red.jpg"), photos.map { it.name })
        // a photo read fits the screen, its thumbnail is cut square
        val screen = App.get().resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        val photo = ImageIO.read(fs.read(photos[0], tmp.root).localCache)
        assertEquals(screen to 600 * screen / 800, photo.width to photo.height)
        val size = ThumbnailCache.getThumbnailSizePixels()
        val thumbnail = ImageIO.read(fs.getThumbnail(photos[0], tmp.root)!!.localCache)
        assertEquals(size to size, thumbnail.width to thumbnail.height)
        val all = fs.queryAllImages(false)
        assertEquals(listOf(3, 2), listOf(all.next(3)!!.size, all.next(3)!!.size))
        assertNull(all.next(3))

        // the account withdraws the app's access: the token is refused, and Play services want the user's consent again
        google.revoke()
        assertTrue(runCatching { fs.list(null) {} }.exceptionOrNull() is UserRecoverableAuthIOException)
    }

    @Test
    fun dropsTheConnectionTestOfATurnedScreen() =
        turnsTheScreenWhileConnecting(tmp.newFolder("photos"), StreamSource.Type.GooglePhotos, GooglePhotoManager.credential) { GoogleAuth2.startAuthentication(it) }
}
