package sk.quabevan.photoframe.iap

import android.app.Activity

/**
 * A strategy interface for unlocking of app features, abstracts away the way how features are unlocked.
 */
interface InAppPurchasesStrategy {
    /**
     * Determines whether the given feature is already unlocked through In-App Purchases.
     * @param feature the feature to check for
     * @return whether the feature is already unlocked.
     */
    fun isPurchased(feature: Feature): Boolean

    /**
     * Initiates a purchase of given feature.
     * @param feature the feature to purchase, e.g. [Feature.RemoteStreams].
     * @param activity the parent activity.
     */
    fun purchase(feature: Feature, activity: Activity)

    /**
     * Whether purchases can be started at all, regardless of what is already owned.
     */
    val isAvailable: Boolean

    enum class Feature {
        RemoteStreams,
        Daydream
    }

    companion object {
        /**
         * Always returns the Google Play strategy. That strategy switches itself to the dummy when
         * Play is unavailable.
         */
        fun createIAP(inMemoryLog: InMemoryLog): InAppPurchasesStrategy = InAppPurchasesGooglePlay(inMemoryLog)
    }
}
