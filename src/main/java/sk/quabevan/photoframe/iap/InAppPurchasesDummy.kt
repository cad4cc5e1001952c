/*
 * Stands in for in-app billing when it cannot be used: both status queries return false,
 * isAvailable is false and close does nothing. purchase and subscribe log an error to both the
 * SLF4J logger and the shared in-memory log, then show an error dialog on the given activity.
 */
package sk.quabevan.photoframe.iap

import android.app.Activity

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.util.android.DialogUtils

class InAppPurchasesDummy(private val inMemoryLog: InMemoryLog) : InAppPurchases {

    /**
     * Creating an instance already records the unavailability once, so the in-memory log shows it
     * even if no purchase is ever attempted.
     */
    init {
        log.error("In-app purchase service is not available!")
        inMemoryLog.error("In-app purchase service is not available!")
    }

    override fun purchase(activity: Activity, sku: String) {
        log.error("In-app purchase service is not available!")
        inMemoryLog.error("In-app purchase service is not available!")
        DialogUtils(activity).showErrorDialog("In-app purchase service is not available on this device :(")
    }

    override fun subscribe(activity: Activity, sku: String) {
        log.error("In-app purchase service is not available!")
        inMemoryLog.error("In-app purchase service is not available!")
        DialogUtils(activity).showErrorDialog("In-app purchase service is not available on this device :(")
    }

    override fun getSubscriptionStatus(sku: String): Boolean = false

    override fun getPurchaseStatus(sku: String): Boolean = false

    override fun close() {
    }

    override val isAvailable: Boolean get() = false

    companion object {
        private val log: Logger = LoggerFactory.getLogger(InAppPurchasesDummy::class.java)
    }
}
