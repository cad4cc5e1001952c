/*
 * Maps each Feature to a fixed in-app purchase SKU and forwards availability, status checks and
 * purchases to the billing backend held in iap. That backend starts as InAppPurchasesImpl built
 * with both SKUs and a callback. When the callback reports that Google Play is unavailable, the
 * backend is closed and replaced by InAppPurchasesDummy. From then on, features report not
 * purchased and isAvailable reports false.
 */
package sk.quabevan.photoframe.iap

import android.app.Activity

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.iap.InAppPurchasesStrategy.Feature
import sk.quabevan.photoframe.util.closeQuietly

class InAppPurchasesGooglePlay(private val inMemoryLog: InMemoryLog) : InAppPurchasesStrategy {

    private var iap: InAppPurchases = InAppPurchasesImpl(listOf(SKU_UNLOCKED_DAYDREAM, SKU_UNLOCKED_REMOTE_STREAMS),
                emptyList(), App.get(), { onGooglePlayUnavailable() }, inMemoryLog)

    /**
     * The swap applies to every later call, because each member reads iap afresh rather than
     * keeping its own reference to the backend.
     */
    private fun onGooglePlayUnavailable() {
        inMemoryLog.error("Google Play unavailable")
        log.error("Google Play unavailable")
        iap.closeQuietly()
        iap = InAppPurchasesDummy(inMemoryLog)
    }

    private fun Feature.getSKU(): String = when (this) {
        Feature.RemoteStreams -> SKU_UNLOCKED_REMOTE_STREAMS
        Feature.Daydream -> SKU_UNLOCKED_DAYDREAM
    }

    override val isAvailable: Boolean get() = iap.isAvailable

    override fun isPurchased(feature: Feature): Boolean = iap.getPurchaseStatus(feature.getSKU())

    override fun purchase(feature: Feature, activity: Activity) {
        iap.purchase(activity, feature.getSKU())
    }

    companion object {
        @JvmStatic private val log = LoggerFactory.getLogger(InAppPurchasesGooglePlay::class.java)

        /**
         * The SKU of the Remote Streams unlock in-app purchase.
         */
        private const val SKU_UNLOCKED_REMOTE_STREAMS = "unlock.remote_streams"
        private const val SKU_UNLOCKED_DAYDREAM = "unlock.daydream"
    }
}
