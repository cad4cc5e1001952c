/*
 * Finds a minidlna server through FindDLNAServerActivity and picks it. It then checks that a DLNA
 * stream source keyed by the server's UDN is saved, and that its DlnaFileSystem lists and reads
 * the served photos. The server is stopped in finally, so a failed assertion does not leave it
 * running.
 */
package sk.quabevan.photoframe.fsimpl.dlna

import android.widget.TextView
import java.io.File
import org.fourthline.cling.model.types.UDN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.quabevan.photoframe.startServer
import sk.quabevan.photoframe.stopServer
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.views
import sk.quabevan.photoframe.waitFor
import sk.quabevan.photoframe.writePhotos

@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun findsTheServerAddsItsStreamThenBrowsesAndReadsItsPhotos() {
        val photos = tmp.newFolder("photos")
        writePhotos(photos, "top.jpg", "A/red.jpg", width = 640, height = 480)
        val server = startServer("minidlna", photos.path, "DLNA test")
        try {
            val finder = Robolectric.buildActivity(FindDLNAServerActivity::class.java).setup().get()
            // Discovery happens in the background, so waitFor scans the activity's views until a
            // TextView shows the friendly name that was passed to startServer.
            val entry = waitFor { views(finder.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text == "DLNA test" } }!!
            entry.performClick()
            // Clicking an entry saves the source and finishes the finder.
            assertTrue(finder.isFinishing)
            val source = StreamSource.SList.load(RuntimeEnvironment.getApplication()).sources.single { it.type == StreamSource.Type.Dlna }
            assertEquals(server["udn"], source.url)

            // The source's url holds the UDN as a string, and parsing it back reaches the same
            // device.
            val fs = DlnaFileSystem(UDN.valueOf(source.url!!))
            val root = fs.list(null) {}
            // In the root listing, the folder comes before the file.
            assertEquals(listOf("A" to true, "top.jpg" to false), root.map { it.name to it.isDirectory })
            val red = fs.list(root[0]) {}.single()
            assertEquals("red.jpg", red.name)
            assertEquals(File(photos, "A/red.jpg").readBytes().toList(), fs.read(red, tmp.root).localCache.readBytes().toList())
        } finally {
            stopServer(server)
        }
    }
}
