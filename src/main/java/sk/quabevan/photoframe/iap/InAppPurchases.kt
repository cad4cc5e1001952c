package sk.quabevan.photoframe.iap

import android.app.Activity

import java.io.Closeable

/**
 * Allows you to query in-app purchase and subscription status, and to initiate
 * purchases and subscriptions.
 */
interface InAppPurchases : Closeable {
    /**
     * Starts purchase of given [sku].
     * @param activity the parent [android.app.Activity].
     * @param sku the SKU
     */
    fun purchase(activity: Activity, sku: String)

    /**
     * Starts subscription of given [sku].
     * @param activity the parent [android.app.Activity].
     * @param sku the SKU
     */
    fun subscribe(activity: Activity, sku: String)

    /**
     * Checks if given SKU is purchased.
     * @param sku the SKU to check
     * @return true if you have purchased this in-app purchase, false otherwise
     */
    fun getPurchaseStatus(sku: String): Boolean

    /**
     * Checks if given SKU is subscribed.
     * @param sku the SKU to check
     * @return true if you have purchased this subscription, false otherwise
     */
    fun getSubscriptionStatus(sku: String): Boolean

    /**
     * Checks whether In-app billing is available.
     * @return true if billing is available, false if billing is not available.
     */
    val isAvailable: Boolean
}
