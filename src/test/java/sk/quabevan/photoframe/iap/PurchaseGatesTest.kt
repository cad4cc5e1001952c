/*
 * Tests where the app gates its paid features. Without Google Play billing nothing counts as
 * bought, not even a purchase cached by an earlier run. A remote ownCloud stream, served by an
 * in-process WebDAV server, inserts a please-purchase image into the slideshow. The daydream shows
 * only its purchase message. Settings offers each purchase only while that feature is locked and
 * billing exists. billing() replaces App's strategy with one that has a fixed set of paid
 * features, and that replacement is what makes the paid branches reachable.
 */
package sk.quabevan.photoframe.iap

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.SettingsActivity
import sk.quabevan.photoframe.frame.DaydreamService
import sk.quabevan.photoframe.frame.PhotoIterator
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.iap.InAppPurchasesStrategy.Feature
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.Observable

@RunWith(RobolectricTestRunner::class)
class PurchaseGatesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The test's own purchases. Google Play can't be had here (the app's strategy falls back to unpaid), so a test
     * that needs a paid or an available billing swaps in this strategy; purchase() still goes to the app's own one.
     */
    private fun billing(vararg paid: Feature) {
        // The current strategy is captured before it is replaced, so purchase() reaches it. A
        // later billing call captures the previous replacement, whose purchase in turn delegates
        // down to the app's own strategy.
        val real = App.get().iap
        App.get().iap = object : InAppPurchasesStrategy {
            override val isAvailable = true
            override fun isPurchased(feature: Feature) = feature in paid
            override fun purchase(feature: Feature, activity: Activity) = real.purchase(feature, activity)
        }
    }

    @Test
    fun withoutPlayBillingNothingIsPaidEvenAStalePurchaseFromAnEarlierRun() {
        // Seeds the cache with a purchase as if an earlier run had recorded it.
        IAPCache(app)["unlock.remote_streams", IAPType.Purchase] = true
        val iap = InAppPurchasesGooglePlay(InMemoryLog())
        // Lets the billing client's setup report back on the main thread, which leaves billing
        // unavailable.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(iap.isAvailable)
        assertFalse(iap.isPurchased(Feature.RemoteStreams))
        // The entry is gone (null, not false), so the stale purchase was cleared rather than
        // overwritten.
        assertEquals(null, IAPCache(app)["unlock.remote_streams", IAPType.Purchase])
        assertFalse(App.isUnlockedRemoteStreams() || App.isUnlockedDaydream())
    }

    @Test
    fun remoteStreamShowsPleasePurchaseAfterEveryTenPhotosUntilPurchased() {
        // JPEG bytes of a 4x4 bitmap, served for every photo.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // p01.jpg through p12.jpg, in the order the slideshow is expected to show them.
        val photos = (1..12).map { "p%02d.jpg".format(it) }
        val dav = "/oc/remote.php/webdav"
        fun entry(name: String, props: String) = "<d:response><d:href>$dav/$name</d:href><d:propstat><d:prop>$props</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
        // The PROPFIND answer lists the root as a collection followed by the twelve photos, each
        // with an image/jpeg type and the JPEG's length.
        val listing = """<?xml version="1.0"?><d:multistatus xmlns:d="DAV:">${entry("", "<d:resourcetype><d:collection/></d:resourcetype>")}${
            photos.joinToString("") { entry(it, "<d:resourcetype/><d:getcontenttype>image/jpeg</d:getcontenttype><d:getcontentlength>${jpeg.size}</d:getcontentlength>") }}</d:multistatus>""".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("$dav/") { ex ->
            val name = ex.requestURI.path.removePrefix("$dav/")
            // Only a PROPFIND of the root and a GET of a listed photo succeed. Every other request
            // gets 404 with no body.
            val (status, body) = when {
                ex.requestMethod == "PROPFIND" && name == "" -> 207 to listing
                ex.requestMethod == "GET" && name in photos -> 200 to jpeg
                else -> 404 to ByteArray(0)
            }
            // A length of -1 tells HttpServer that no body follows. Otherwise the exact byte count
            // is sent.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val src = StreamSource.create("nas", StreamSource.Type.OwnCloud).apply { url = "http://127.0.0.1:${server.address.port}/oc" }
            // Each call builds a fresh iterator over the one stream and takes 24 file names. use
            // closes the iterator afterwards.
            fun slideshow() = PhotoIterator(app, SlideshowConfig(StreamSource.SList.of(src), false, true, false, null, 0f), Observable(true))
                .createIterator().apply { start() }.use { iterator -> List(24) { iterator.next()!!.file.name } }
            val nag = listOf("please_purchase.png", "please_purchase.png")
            // Unpaid, two nag images follow every ten photos, counted across the stream's wrap:
            // p01–p10, nag, nag, p11, p12, p01–p08, nag, nag, which is 24 entries.
            assertEquals(photos.take(10) + nag + photos.drop(10) + photos.take(8) + nag, slideshow())
            billing(Feature.RemoteStreams)
            // Once remote streams are paid, the 24 entries are the twelve photos twice with no
            // nag.
            assertEquals(photos + photos, slideshow())
        } finally {
            server.stop(0)
        }
    }

    /**
     * Collects the text of every TextView in the tree, depth first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Starts the dream as the system would: in a window, attached, then dreaming. Returns whether a slideshow runs, and the texts shown. */
    private fun dream(): Pair<Boolean, List<String>> {
        val dream = Robolectric.buildService(DaydreamService::class.java).create().get()
        // the system lends a dream the window of its DreamActivity; a plain activity's window stands for it
        ReflectionHelpers.setField(dream, "mWindow", Robolectric.buildActivity(Activity::class.java).setup().get().window)
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        // Whether the daydream downloader holder is acquired stands for a running slideshow. The
        // dream is stopped only after its state and texts are read.
        return (App.getPhotoDownloaderHolderForDaydream().isAcquired to texts(dream.window.decorView)).also { dream.onDreamingStopped() }
    }

    @Test
    fun daydreamShowsOnlyItsPurchaseMessageUntilPurchased() {
        // Saves a single gallery stream as the source the dream shows.
        StreamSource.SList.of(StreamSource.gallery()).save(app)
        val message = listOf("Please purchase", "Please unlock the Daydreaming feature in the PhotoCloud Settings")
        val (slideshow, texts) = dream()
        assertFalse(slideshow)
        assertTrue(texts.containsAll(message))
        billing(Feature.Daydream)
        val (paidSlideshow, paidTexts) = dream()
        assertTrue(paidSlideshow)
        assertFalse(paidTexts.any { it in message })
    }

    @Test
    fun settingsOffersEachPurchaseOnlyWhileLockedAndBillingIsAvailable() {
        fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .fragmentManager.findFragmentById(25) as SettingsActivity.SettingsFragment
        fun offered(fragment: SettingsActivity.SettingsFragment) = listOf("purchase", "purchaseDaydream").filter { fragment.findPreference(it) != null }

        shadowOf(Looper.getMainLooper()).idle()   // the app's own billing answers: unavailable
        assertEquals(emptyList<String>(), offered(settings()))
        // Billing is now available with nothing paid, so both purchases should be offered.
        billing()
        val fragment = settings()
        assertEquals(listOf("purchase", "purchaseDaydream"), offered(fragment))
        fragment.onPreferenceTreeClick(fragment.preferenceScreen, fragment.findPreference("purchase"))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(ask).message.contains("to remove the nagging dialogs"))
        // Confirming reaches the app's own strategy through the replacement's purchase, and that
        // strategy reports billing as unavailable.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("In-app purchase service is not available on this device :(", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        fragment.onPreferenceTreeClick(fragment.preferenceScreen, fragment.findPreference("purchaseDaydream"))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("to activate the Daydream feature"))

        // Paying for remote streams removes only that offer, and paying for both removes every
        // offer.
        billing(Feature.RemoteStreams)
        assertEquals(listOf("purchaseDaydream"), offered(settings()))
        billing(Feature.RemoteStreams, Feature.Daydream)
        assertEquals(emptyList<String>(), offered(settings()))
    }
}
