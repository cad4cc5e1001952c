package sk.quabevan.photoframe.iap

/**
 * The type of the IAP SKU: a subscription or a purchase.
 */
internal enum class IAPType {
    /**
     * An in-app purchase.
     */
    Purchase,

    /**
     * A subscription.
     */
    Subscription
}
