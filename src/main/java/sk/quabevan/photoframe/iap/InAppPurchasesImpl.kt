/*
 * Connects a Play Billing client when constructed, loads product details and owned purchases,
 * stores ownership in an IAPCache read by the status getters, and starts purchase and subscription
 * flows. Billing callbacks are reposted with postUI, so all state changes happen on the UI thread,
 * which checkUIThread enforces. Disconnects, network errors and timeouts schedule a retry 5
 * seconds later on a main-looper handler. After close, connects, queries and retries no longer
 * run. Until a purchases query succeeds, failed steps clear the cache, so values kept from earlier
 * runs are dropped.
 */
package sk.quabevan.photoframe.iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.event.Level
import sk.quabevan.photoframe.util.android.checkUIThread
import sk.quabevan.photoframe.util.android.postUI
import sk.quabevan.photoframe.util.android.toast

/**
 * Product ids in purchaseSKUs are treated as one-time purchases and those in subscriptionSKUs as
 * subscriptions. Both lists are sent in every product details query.
 */
class InAppPurchasesImpl(
    val purchaseSKUs: List<String>,
    val subscriptionSKUs: List<String>,
    private val context: Context,
    internal val onIAPUnavailable: () -> Unit,
    internal val inMemoryLog: InMemoryLog
) :
    InAppPurchases {

    companion object {
        private val log: Logger = LoggerFactory.getLogger(InAppPurchasesImpl::class.java)
        /**
         * Maps response codes to readable names for logs and toasts. A code missing from the map
         * is shown as "UNKNOWN".
         */
        private val codes = LinkedHashMap<Int, String>()

        init {
            codes[BillingResponseCode.SERVICE_TIMEOUT] = "SERVICE_TIMEOUT"
            codes[BillingResponseCode.FEATURE_NOT_SUPPORTED] = "FEATURE_NOT_SUPPORTED"
            codes[BillingResponseCode.SERVICE_DISCONNECTED] = "SERVICE_DISCONNECTED"
            codes[BillingResponseCode.OK] = "OK"
            codes[BillingResponseCode.USER_CANCELED] = "USER_CANCELED"
            codes[BillingResponseCode.SERVICE_UNAVAILABLE] = "SERVICE_UNAVAILABLE"
            codes[BillingResponseCode.BILLING_UNAVAILABLE] = "BILLING_UNAVAILABLE"
            codes[BillingResponseCode.ITEM_UNAVAILABLE] = "ITEM_UNAVAILABLE"
            codes[BillingResponseCode.DEVELOPER_ERROR] = "DEVELOPER_ERROR"
            codes[BillingResponseCode.ERROR] = "ERROR"
            codes[BillingResponseCode.ITEM_ALREADY_OWNED] = "ITEM_ALREADY_OWNED"
            codes[BillingResponseCode.ITEM_NOT_OWNED] = "ITEM_NOT_OWNED"
            codes[BillingResponseCode.NETWORK_ERROR] = "NETWORK_ERROR"
        }
    }

    /**
     * Set once by close and never reset. connect, updatePurchases, updateProductDetails and the
     * retry helpers check it.
     */
    private var closed: Boolean = false
    /**
     * Becomes true on the first OK purchases response of either type. From then on, failures no
     * longer clear the cache.
     */
    private var purchasesRestored: Boolean = false
    /**
     * Bound to the main looper, so delayed retries run on the UI thread and pass checkUIThread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val iapCache: IAPCache = IAPCache(context)

    override val isAvailable: Boolean get() = _isAvailable

    /**
     * Set true right after connect is started, before setup reports back. Only a
     * BILLING_UNAVAILABLE setup result sets it to false again.
     */
    private var _isAvailable: Boolean = false

    /**
     * An id that is absent from the cache reads as false, so it counts as not owned.
     */
    override fun getSubscriptionStatus(sku: String) = iapCache[sku, IAPType.Subscription] ?: false
    override fun getPurchaseStatus(sku: String) = iapCache[sku, IAPType.Purchase] ?: false

    /**
     * Receives the results of purchase flows started by launchBillingFlow. Work is reposted to the
     * UI thread before any state is touched.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            postUI {
                log("Purchases Updated", billingResult)
                when (billingResult.responseCode) {
                    BillingResponseCode.SERVICE_DISCONNECTED -> {
                        retryConnectDelayed()
                    }
                    BillingResponseCode.OK -> {
                        // A null list from the library is treated as empty.
                        onPurchase(purchases ?: emptyList())

                        // The thank-you toast needs at least one purchase in the PURCHASED state.
                        // Pending purchases are still cached, as false, but get no toast.
                        if (purchases.orEmpty().any {
                                it.purchaseState == Purchase.PurchaseState.PURCHASED
                            }) {
                            toast("Thank you very much for your purchase")
                        }
                    }
                    BillingResponseCode.USER_CANCELED, BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        // no message needed
                    }
                    BillingResponseCode.NETWORK_ERROR, BillingResponseCode.SERVICE_TIMEOUT -> {
                        toast("Network Timeout, please try again")
                        retryUpdatePurchasesDelayed()
                    }
                    else -> {
                        toast("Updating purchases failed: #${billingResult.responseCode} ${codes[billingResult.responseCode] ?: "UNKNOWN"}")
                    }
                }
            }
        }

    /**
     * Property initializers run in declaration order, so the listener above must already be
     * assigned here. The init block below needs this client, so it has to come after it.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    /**
     * Stays empty until a product details query returns OK, and launchBillingFlow refuses to start
     * until then.
     */
    private var productDetails: List<ProductDetails> = emptyList()

    init {
        connect()
        _isAvailable = true
    }

    /**
     * Only SERVICE_DISCONNECTED, OK and USER_CANCELED go to the in-memory log at INFO level; every
     * other code is logged as ERROR. For example, ITEM_ALREADY_OWNED gives "Purchases Updated:
     * #<code> ITEM_ALREADY_OWNED <debug message>" at ERROR level.
     */
    internal fun log(what: String, billingResult: BillingResult) {
        checkUIThread()
        val gpsLog = "$what: #${billingResult.responseCode} ${codes[billingResult.responseCode] ?: "UNKNOWN"} ${billingResult.debugMessage}"
        log.info(gpsLog)
        inMemoryLog.log(
            if (billingResult.responseCode in setOf(BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.OK, BillingResponseCode.USER_CANCELED)) Level.INFO else Level.ERROR,
            gpsLog
        )
    }

    /**
     * closed is checked here when the retry is scheduled and again inside the target method. A
     * retry queued before close therefore does nothing when it fires.
     */
    internal fun retryUpdatePurchasesDelayed() {
        if (closed) return
        handler.postDelayed({
            updatePurchases()
        }, 5000)
    }

    internal fun retryConnectDelayed() {
        if (closed) return
        handler.postDelayed({
            connect()
        }, 5000)
    }

    internal fun retryUpdateProductDetailsDelayed() {
        if (closed) return
        handler.postDelayed({
            updateProductDetails()
        }, 5000)
    }

    private fun toProduct(productId: String, type: String) =
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(type)
            .build()

    private fun toProductSub(productId: String) = toProduct(productId, BillingClient.ProductType.SUBS)

    private fun toProductPurchase(productId: String) = toProduct(productId, BillingClient.ProductType.INAPP)

    /**
     * Sends one request that lists purchaseSKUs as INAPP and subscriptionSKUs as SUBS. Response
     * codes not handled below leave productDetails unchanged and schedule no retry.
     */
    internal fun updateProductDetails() {
        checkUIThread()

        if (closed) return

        // A local function, passed as a method reference to the async query. Its body hops back to
        // the UI thread before touching state.
        fun getProductDetails(billingResult: BillingResult, details: List<ProductDetails>?) {
            postUI {
                log("Got Product Details", billingResult)

                when (billingResult.responseCode) {
                    BillingResponseCode.SERVICE_DISCONNECTED -> {
                        retryConnectDelayed()
                    }
                    BillingResponseCode.OK -> {
                        updateProductDetails(details.orEmpty())
                    }
                    BillingResponseCode.NETWORK_ERROR, BillingResponseCode.SERVICE_TIMEOUT -> {
                        retryUpdateProductDetailsDelayed()
                    }
                    else -> {
                    }
                }
            }
        }

        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .setProductList(purchaseSKUs.map { toProductPurchase(it) } + subscriptionSKUs.map { toProductSub(it) })
            .build(), ::getProductDetails)
    }

    /**
     * Each product id of each purchase is written to the cache. Ids in purchaseSKUs go under
     * Purchase and all other ids under Subscription, with true only for the PURCHASED state. The
     * acknowledge result is only logged and starts no retry.
     */
    internal fun onPurchase(purchases: List<Purchase>) {
        checkUIThread()

        purchases.forEach { purchase ->
            val isPurchased = purchase.purchaseState == Purchase.PurchaseState.PURCHASED

            purchase.products.forEach { productId ->
                iapCache[productId, if (productId in purchaseSKUs) IAPType.Purchase else IAPType.Subscription] = isPurchased
            }

            val msg = "${purchase.products} is now ${if (isPurchased) "subscribed/purchased" else "NOT SUBSCRIBED/NOT PURCHASED"}"
            log.info(msg)
            inMemoryLog.info(msg)

            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
                    postUI {
                        log("ACK purchase ${purchase.products}", billingResult)
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole list; product details are never merged with earlier results.
     */
    internal fun updateProductDetails(details: List<ProductDetails>) {
        checkUIThread()

        productDetails = details
    }

    /**
     * A successful setup triggers the product details query and then the purchases queries. Every
     * failure path except BILLING_UNAVAILABLE and the unhandled codes leads back here through
     * retryConnectDelayed.
     */
    private fun connect() {
        checkUIThread()

        if (closed) return

        try {
            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingServiceDisconnected() {
                    postUI {
                        log.info("Billing Service Disconnected")
                        inMemoryLog.info("Billing Service Disconnected")

                        retryConnectDelayed()
                    }
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    postUI {
                        log("Billing Setup Finished", billingResult)

                        when (billingResult.responseCode) {
                            // No retry is scheduled. The owner is told through onIAPUnavailable,
                            // and isAvailable turns false.
                            BillingResponseCode.BILLING_UNAVAILABLE -> {
                                clearCacheIfPurchaseRestoreFailedOnStartup()
                                _isAvailable = false
                                onIAPUnavailable()
                            }
                            BillingResponseCode.SERVICE_DISCONNECTED -> {
                                clearCacheIfPurchaseRestoreFailedOnStartup()
                                retryConnectDelayed()
                            }
                            BillingResponseCode.OK -> {
                                updateProductDetails()

                                updatePurchases()
                            }
                            BillingResponseCode.NETWORK_ERROR, BillingResponseCode.SERVICE_TIMEOUT -> {
                                clearCacheIfPurchaseRestoreFailedOnStartup()
                                retryConnectDelayed()
                            }
                            else -> {
                                clearCacheIfPurchaseRestoreFailedOnStartup()
                            }
                        }
                    }
                }
            })
        } catch (e: Throwable) {
            log.error("Connect failed", e)
            inMemoryLog.error("Connect failed: $e")

            retryConnectDelayed()
        }
    }

    /**
     * For example, cached true values from an earlier run are wiped if setup fails before any
     * purchases query has succeeded. Once a query has succeeded, the last known results stay.
     */
    internal fun clearCacheIfPurchaseRestoreFailedOnStartup() {
        if (!purchasesRestored) {
            iapCache.clear()
        }
    }

    /**
     * On OK, only the entries of this iapType are cleared before the new list is written. An empty
     * result therefore turns every id of that type into false. Either type succeeding sets
     * purchasesRestored.
     */
    internal fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>, iapType: IAPType) {
        checkUIThread()

        log("Got Purchases Response ($iapType)", billingResult)

        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                clearCacheIfPurchaseRestoreFailedOnStartup()
                retryConnectDelayed()
            }
            BillingResponseCode.OK -> {
                purchasesRestored = true
                iapCache.clear(iapType)
                onPurchase(purchases)
            }
            BillingResponseCode.NETWORK_ERROR, BillingResponseCode.SERVICE_TIMEOUT -> {
                clearCacheIfPurchaseRestoreFailedOnStartup()
                retryUpdatePurchasesDelayed()
            }
            else -> {
                clearCacheIfPurchaseRestoreFailedOnStartup()
            }
        }
    }

    /**
     * Runs two independent queries whose responses can arrive in either order. Each response
     * clears and refills only its own type in the cache.
     */
    internal fun updatePurchases() {
        checkUIThread()

        if (closed) return

        val subsParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billingClient.queryPurchasesAsync(subsParams) { billingResult, purchases ->
            postUI {
                onQueryPurchasesResponse(billingResult, purchases, IAPType.Subscription)
            }
        }

        val purParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        billingClient.queryPurchasesAsync(purParams) { billingResult, purchases ->
            postUI {
                onQueryPurchasesResponse(billingResult, purchases, IAPType.Purchase)
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an id that is not in purchaseSKUs.
     */
    override fun purchase(activity: Activity, sku: String) {
        require(sku in purchaseSKUs) { "$sku not in $purchaseSKUs" }

        launchBillingFlow(activity, sku, IAPType.Purchase)
    }

    override fun subscribe(activity: Activity, sku: String) {
        require(sku in subscriptionSKUs) { "$sku not in $subscriptionSKUs" }

        // The flow starts only if the Play client reports OK for subscription support.
        val supported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        log("Subscribe Supported", supported)

        if (supported.responseCode != BillingResponseCode.OK) {
            toast("Google Play doesn't support subscriptions")
            return
        }

        launchBillingFlow(activity, sku, IAPType.Subscription)
    }

    /**
     * Looks up the details by both product type and id. An id that was queried under the other
     * type is therefore not found.
     */
    private fun launchBillingFlow(activity: Activity, sku: String, productType: IAPType) {
        val type = if (productType == IAPType.Purchase) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
        val productDetails = productDetails.find { it.productType == type && it.productId == sku }

        if (productDetails == null) {
            toast("Product Details weren't retrieved from Google Play yet, please wait")
            return
        }

        // subscriptions need an offer token; the first offer is used
        val offerToken = if (productType == IAPType.Subscription) productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken else null

        if (offerToken == null && productType == IAPType.Subscription) {
            inMemoryLog.error("Offer Token missing for sub $sku")
            log.error("Offer Token missing for sub $sku")
            toast("Offer Token missing")
            return
        }

        val param = BillingFlowParams.ProductDetailsParams.newBuilder()
            .also {
                it.setProductDetails(productDetails)
                if (offerToken != null) {
                    it.setOfferToken(offerToken)
                }
            }.build()
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(param))
            .build()

        // This result covers only the launch of the flow. The purchase outcome arrives later
        // through purchasesUpdatedListener.
        val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams)

        log("Launch Billing Flow", responseCode)

        if (responseCode.responseCode != BillingResponseCode.OK) {
            toast("Purchase failed: #${responseCode.responseCode} ${codes[responseCode.responseCode] ?: "UNKNOWN"}")
        }
    }

    /**
     * Safe to call more than once: the client's connection is ended only on the first call.
     */
    override fun close() {
        if (!closed) {
            closed = true
            billingClient.endConnection()
        }
    }

}
