package sk.quabevan.photoframe.fsimpl.google

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.HttpResponseException
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.waitFor
import sk.quabevan.photoframe.writePhotos
import standin.google.GoogleStandIn

/**
 * The Google Drive source against its replacement server (stubs/.../standin/google), signed in as the app does: the
 * device's account picked in Play services' picker, its token from Play services as the host plays them.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleDriveFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun signsInListsPagesReadsThumbnailsAndAsksConsentOnceRevoked() = withGoogleSource(tmp.newFolder("drive"), listOf("Trip/a.jpg", "Trip/b.jpg", "Trip/c.jpg", "top.jpg"),
        StreamSource.Type.GoogleDrive, { GoogleAuth.startAuthentication(it) }) { google, fs ->
        val (trip, top) = fs.list(null) {}
        assertEquals("top.jpg", top.name)
        val photos = fs.list(trip) {}
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), photos.map { it.name })
        assertArrayEquals(File(tmp.root, "drive/Trip/b.jpg").readBytes(), fs.read(photos[1], tmp.root).localCache.readBytes())
        val thumbnail = ImageIO.read(fs.getThumbnail(photos[1], tmp.root)!!.localCache)
        assertEquals(220 to 165, thumbnail.width to thumbnail.height)
        val all = fs.queryAllImages(false)
        assertEquals(listOf(2, 2), listOf(all.next(10)!!.size, all.next(10)!!.size))
        assertNull(all.next(10))
        File(tmp.root, "drive/Trip/c.jpg").delete()
        assertEquals(404, (runCatching { fs.read(photos[2], tmp.root) }.exceptionOrNull() as HttpResponseException).statusCode)

        // the account withdraws the app's access: the token is refused, and Play services want the user's consent again
        google.revoke()
        assertTrue(runCatching { fs.list(null) {} }.exceptionOrNull() is UserRecoverableAuthIOException)
    }

    @Test
    fun dropsTheConnectionTestOfATurnedScreen() =
        turnsTheScreenWhileConnecting(tmp.newFolder("drive"), StreamSource.Type.GoogleDrive, GoogleDriveManager.credential) { GoogleAuth.startAuthentication(it) }
}

/**
 * Serves [photos] (800x600 JPEGs made in [root]) as joe@gmail.com's Google account, in pages of two, and adds the source
 * [type] as the app does: [auth] started from +, Play services' account picker answered with the device's account.
 * Then runs [test] on the source's file system.
 */
internal fun withGoogleSource(root: File, photos: List<String>, type: StreamSource.Type, auth: (MainActivity) -> Unit, test: (GoogleStandIn, IFileSystem) -> Unit) {
    writePhotos(root, *photos.toTypedArray())
    val google = GoogleStandIn(root, "joe@gmail.com", pageSize = 2)
    val server = google.start()
    try {
        shadowOf(AccountManager.get(App.get())).addAccount(Account("joe@gmail.com", "com.google"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        auth(home.get())
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(home.get()).receiveResult(shadowOf(App.get()).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "joe@gmail.com"))
        val source = waitFor { StreamSource.SList.load(home.get()).sources.firstOrNull { it.type == type } }!!
        assertEquals("as joe@gmail.com", type.getDescription(source))
        test(google, type.newFileSystem(source, home.get()))
    } finally {
        server.stop(0)
    }
}

/**
 * The screen turns while [auth]'s connection test runs for the account picked before (in [credential]): its result, come
 * to the fragment that left with the old screen, is dropped; + again on the turned screen connects and adds the source [type].
 */
internal fun turnsTheScreenWhileConnecting(root: File, type: StreamSource.Type, credential: GoogleAccountCredential, auth: (MainActivity) -> Unit) {
    val server = GoogleStandIn(root, "joe@gmail.com").start()
    try {
        shadowOf(AccountManager.get(App.get())).addAccount(Account("joe@gmail.com", "com.google"))
        credential.selectedAccountName = "joe@gmail.com"
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        auth(home.get())
        shadowOf(Looper.getMainLooper()).idle()
        home.recreate()
        waitFor(3000) { null }
        auth(home.get())
        assertEquals("as joe@gmail.com", waitFor { StreamSource.SList.load(home.get()).sources.firstOrNull { it.type == type } }?.let { type.getDescription(it) })
    } finally {
        credential.selectedAccountName = null
        server.stop(0)
    }
}
