/*
 * Tests the ownCloud WebDAV file system through its add-server screen and also directly. The first
 * test starts a local apache server over a photos folder. It fills AddOwncloudActivity's three
 * text fields, clicks its one clickable image, imports the self-signed certificate and sees a
 * wrong password rejected. It then lists and downloads through the stream the activity saved. The
 * second test serves an expired certificate from an in-process HTTPS server and expects an
 * untrusted-certificate error. The third fills a server socket's backlog so that connections hang,
 * and expects the listing to fail with a timeout. Every server is stopped or closed even when an
 * assertion fails.
 */
package sk.quabevan.photoframe.fsimpl.owncloud

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.startServer
import sk.quabevan.photoframe.stopServer
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.views
import sk.quabevan.photoframe.waitFor

@RunWith(RobolectricTestRunner::class)
class OwncloudFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    /** The dialog titled [title] once it shows. */
    private fun dialog(title: String) = waitFor { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && shadowOf(it).title == title } }!!

    @Test
    fun addsTheServerAfterItsCertificateIsImportedThenListsAndDownloadsOverWebdav() {
        val photos = tmp.newFolder("photos")
        photos.resolve("my album").mkdir()
        val photo = photos.resolve("p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val server = startServer("apache2", photos.path)
        try {
            val add = Robolectric.buildActivity(AddOwncloudActivity::class.java).setup().get()
            // Destructuring takes the first three EditText views in view-tree order as URL, user
            // and password, so the field order in the layout matters.
            val (url, user, password) = views(add.window.decorView).filterIsInstance<EditText>()
            // The connect control is the only ImageView with a click listener, and single fails as
            // soon as the layout gains another one.
            val connect = views(add.window.decorView).filterIsInstance<ImageView>().single { it.hasOnClickListeners() }
            url.setText(server["url"])
            user.setText(server["user"])
            // The wrong password is set first so that, after the certificate import, the second
            // connect can be checked to fail with 401.
            password.setText("wrong")
            connect.performClick()
            // apache's self-signed certificate is not trusted: it is shown, and imported
            dialog("Import unverified certificate").apply { assertTrue(shadowOf(this).message.contains("CN=127.0.0.1")) }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Runs whatever the import posted to the main thread before the next connect, so the
            // imported certificate is in place.
            shadowOf(Looper.getMainLooper()).idle()
            connect.performClick()
            // With the certificate trusted, the request now reaches the server and the wrong
            // password fails the root listing with 401.
            assertTrue(shadowOf(dialog("Error")).message.endsWith("list / failed: 401"))
            password.setText(server["password"])
            connect.performClick()
            // Waits for the activity to be finishing, the sign that the correct credentials were
            // accepted and the stream saved.
            waitFor { add.isFinishing.takeIf { it } }

            val fs = StreamSource.SList.load(add).sources.single { it.type == StreamSource.Type.OwnCloud }.newFileSystem(add, true, false)
            val files = fs.list(null) {}.sortedBy { it.name }
            // Ids are paths from the WebDAV root with a leading slash, and the folder is flagged
            // as a directory.
            assertEquals(listOf("/my album" to true, "/p.jpg" to false), files.map { it.id to it.isDirectory })
            // The server's time is compared at whole-second precision. For example, a file time of
            // 12345 ms is expected as 12345 / 1000 * 1000 = 12000.
            assertEquals(photo.lastModified() / 1000 * 1000, files[1].lastModified)
            assertEquals(listOf<Byte>(1, 2, 3), fs.read(files[1], tmp.newFolder()).localCache.readBytes().toList())
        } finally {
            stopServer(server)
        }
    }

    @Test
    fun tellsOfAFailedConnectionToAServerWhoseCertificateExpired() {
        // its own certificate expired in 2020: no import is offered for it, and the connection is told as failed
        val keys = File(tmp.root, "expired.p12")
        // The keytool of the running JDK writes a keystore whose only key pair has a validity
        // window that has already ended. waitFor blocks until the file exists.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keys.path, "-storepass", "expired",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-startdate", "2020/01/01", "-validity", "30").start().waitFor()
        val ssl = SSLContext.getInstance("TLS").apply {
            // The key manager loads the PKCS12 file with the same password for the store and the
            // key. Null trust managers and a null random make the context use its defaults.
            init(KeyManagerFactory.getInstance("SunX509").apply { init(KeyStore.getInstance(keys, "expired".toCharArray()), "expired".toCharArray()) }.keyManagers, null, null)
        }
        // Port 0 binds a free loopback port. No context is registered, because the connection is
        // expected to fail during the TLS handshake before any request is handled.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl); start() }
        try {
            val add = Robolectric.buildActivity(AddOwncloudActivity::class.java).setup().get()
            views(add.window.decorView).filterIsInstance<EditText>()[0].setText("https://127.0.0.1:${server.address.port}/owncloud")
            views(add.window.decorView).filterIsInstance<ImageView>().single { it.hasOnClickListeners() }.performClick()
            // Only the URL is filled in. The expired certificate must end in an error naming it
            // untrusted, not in the import dialog the first test answered.
            assertTrue(shadowOf(dialog("Error")).message.contains("The server certificate is not trusted"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failsTheListingOfAServerThatNeverAnswers() {
        // its queue full, the server lets no connection in: each try times out after 15 s, and the second fails the listing
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val queued = generateSequence { runCatching { Socket().apply { connect(server.localSocketAddress, 1000) } }.getOrNull() }.toList()
            val fs = OwncloudFileSystem(App.get(), "https://127.0.0.1:${server.localPort}/owncloud", null, null)
            // The listing runs off the test thread, and get waits up to 60 s, which leaves room
            // for two 15 s tries. get throws if the listing takes longer.
            val failure = CompletableFuture.supplyAsync { runCatching { fs.list(null) {} }.exceptionOrNull() }.get(60, TimeUnit.SECONDS)
            assertTrue("$failure", failure is IOException && failure.message!!.contains("timed out"))
            // The queued client sockets are closed before use closes the server socket.
            queued.forEach { it.close() }
        }
    }
}
