/*
 * Drives the home screen the way a user would. cards() lists the stream cards after idling the
 * main looper, and title() reads a card's first text. pick() chooses an entry from a card's menu
 * and confirms any dialog it opens. The tests cover the first-run stream, and check that renames,
 * clones and deletes reach both the saved stream list and a restarted activity. They also check
 * that selected streams feed the slideshow and the startup setting, and that a remote stream's
 * card shows its cached photo count until the cache is cleared.
 */
package sk.quabevan.photoframe

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.stream.StreamCardView
import sk.quabevan.photoframe.stream.StreamSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The stream cards the home screen shows. */
    private fun MainActivity.cards(): List<StreamCardView> {
        // Pending posts must run first, or cards added by the last action would be missing from
        // the tree.
        shadowOf(Looper.getMainLooper()).idle()
        return views(window.decorView).filterIsInstance<StreamCardView>()
    }

    /**
     * The title is taken as the first TextView in the card's view tree, so the card's layout order
     * decides what this returns.
     */
    private fun StreamCardView.title() = views(this).filterIsInstance<TextView>().first().text.toString()

    /** Picks [item] from the card's ⋯ menu, then answers the dialog it opens (typing [text] where it asks for one). */
    private fun StreamCardView.pick(item: String, text: String? = null) {
        // Resetting first makes getLatestAlertDialog below return null for items that open no
        // dialog, instead of a dialog left over from an earlier pick.
        ShadowAlertDialog.reset()
        popupMenu.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Finds the menu item by its shown title and calls the popup's listener directly, as a tap
        // on that item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick((0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == item })
        // An item that opens no dialog is done at this point.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return
        // A dialog that asks for text must hold exactly one EditText, or single() fails.
        text?.let { views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartShowsTheGalleryStream() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Gallery"), home.cards().map { it.title() })
    }

    @Test
    fun renamedClonedAndDeletedStreamsStaySoAfterARestart() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Rename and then Clone gives "Clone of Phone", so the clone is named after the card's
        // current title.
        home.cards()[0].pick("Rename", "Phone")
        home.cards()[0].pick("Clone")
        assertEquals(listOf("Phone", "Clone of Phone"), home.cards().map { it.title() })
        home.cards()[0].pick("Delete")

        // Loading the saved list shows that the delete was persisted, not just removed from the
        // view.
        assertEquals(listOf("Clone of Phone"), StreamSource.SList.load(home).sources.map { it.title })
        // A new activity has only the stored list to build its cards from.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Clone of Phone"), restarted.cards().map { it.title() })
    }

    @Test
    fun selectedStreamsAreShownTogetherAndOnStartup() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.cards()[0].pick("Clone")
        /** Picks [id] from the action mode's menu. */
        fun action(id: Int) = views(home.window.decorView).filterIsInstance<android.support.v7.widget.ActionMenuView>().map { it.menu }.first { it.findItem(id) != null }.performIdentifierAction(id, 0)

        // Tapping the clone card's icon selects it and brings up the action mode whose menu
        // action() searches.
        home.cards()[1].icon.performClick()
        action(R.id.action_slideshow_on_startup)
        // Only the selected clone is stored as the startup stream.
        assertEquals(listOf("Clone of Gallery"), SlideshowConfig.getAutoStartConfig(home)!!.src.sources.map { it.title })

        action(R.id.action_select_all)
        action(R.id.action_slideshow_selected)
        // Drains started intents until the PhotoFrameActivity one, skipping any others; the
        // slideshow's streams travel in its "config" extra, in card order.
        val show = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == PhotoFrameActivity::class.java.name }
        assertEquals(listOf("Gallery", "Clone of Gallery"), (show.getSerializableExtra("config") as SlideshowConfig).src.sources.map { it.title })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRemoteStreamsCardShowsItsCacheUntilTheCacheIsCleared() {
        // A real 8x8 JPEG, which can be encoded because the test runs with native graphics.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // an OwnCloud server's WebDAV folder holding one photo
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                val body = if (x.requestMethod != "PROPFIND") photo else ("<d:multistatus xmlns:d='DAV:'><d:response><d:href>/remote.php/webdav/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>" +
                    "<d:response><d:href>/remote.php/webdav/a.jpg</d:href><d:propstat><d:prop><d:resourcetype/><d:getcontenttype>image/jpeg</d:getcontenttype></d:prop></d:propstat></d:response></d:multistatus>").toByteArray()
                // A PROPFIND gets a 207 multistatus listing the folder and a.jpg; any other
                // request, such as fetching the file, gets the photo bytes with 200.
                x.sendResponseHeaders(if (x.requestMethod == "PROPFIND") 207 else 200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            start()
        }
        val app = RuntimeEnvironment.getApplication()
        val cloud = StreamSource.create("cloud", StreamSource.Type.OwnCloud).apply { url = "http://127.0.0.1:${server.address.port}" }
        StreamSource.SList.of(cloud).save(app)
        // Lists the root, takes its single file and reads it into the cache dir, filling the
        // stream's cache while the server is still up.
        cloud.newFileSystem(app, false, true).let { it.read(it.list(null) {}.single(), app.cacheDir) }
        // The server stops before any home screen starts, so the count can only come from the
        // cache.
        server.stop(0)
        // Builds a fresh home screen on each call and looks for the cloud card's text ending in ",
        // 1 image(s)".
        fun cacheShown() = Robolectric.buildActivity(MainActivity::class.java).setup().get().cards().single { it.title() == "cloud" }.let { card -> views(card).filterIsInstance<TextView>().any { it.text.endsWith(", 1 image(s)") } }

        assertTrue(cacheShown())
        // After clearCache, the same card no longer reports the image.
        cloud.clearCache()
        assertFalse(cacheShown())
    }
}
