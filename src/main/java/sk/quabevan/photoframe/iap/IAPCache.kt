package sk.quabevan.photoframe.iap

import android.content.Context
import android.content.SharedPreferences

import sk.quabevan.photoframe.util.android.checkUIThread

/**
 * Caches whether IAP SKUs are available, both in memory and in SharedPreferences.
 * @param context the application context used to store cache in SharedPreferences. Not owned, will not be closed by this instance.
 */
internal class IAPCache(context: Context) {
    /**
     * Each type has its own preferences file, so clear(type) wipes only that type's entries.
     */
    private val prefsSubs = context.getSharedPreferences("aedictapp-iap-subs", Context.MODE_PRIVATE)
    private val prefsPurchases = context.getSharedPreferences("aedictapp-iap-purchases", Context.MODE_PRIVATE)
    /**
     * These maps are not synchronized. Every public method calls checkUIThread(), which keeps all
     * access on one thread.
     */
    private val cacheSubs = mutableMapOf<String, Boolean>()
    private val cachePurchases = mutableMapOf<String, Boolean>()

    private fun getPrefs(type: IAPType) = if (type == IAPType.Subscription) prefsSubs else prefsPurchases
    private fun getCache(type: IAPType) = if (type == IAPType.Subscription) cacheSubs else cachePurchases

    /**
     * Clears the cache, must be called on the UI thread.
     */
    fun clear() {
        clear(IAPType.Purchase)
        clear(IAPType.Subscription)
    }

    /**
     * Clears the cache. Must be called on the UI thread.
     * @param type Purchase or Subscription, whatever should be cleared.
     */
    fun clear(type: IAPType) {
        checkUIThread()
        getPrefs(type).edit().clear().apply()
        getCache(type).clear()
    }

    /**
     * Caches given SKU. Must be called on the UI thread.
     * @param sku the SKU to be cached
     * @param iapType Purchase or Subscription
     * @param available true if you already have this subscription or purchase, false otherwise
     */
    operator fun set(sku: String, iapType: IAPType, available: Boolean) {
        checkUIThread()
        getCache(iapType)[sku] = available
        // The memory cache is updated first, so get() sees the value at once. apply() writes the
        // preferences in the background.
        getPrefs(iapType).edit().putBoolean(sku, available).apply()
    }

    /**
     * Checks if the cache contains given SKU. Must be called on the UI thread.
     * @param sku the SKU to be retrieved
     * @param iapType Purchase or Subscription
     * @return null if no such SKU exists in the cache. True if you already have this subscription or purchase, false otherwise.
     */
    operator fun get(sku: String, iapType: IAPType): Boolean? {
        checkUIThread()
        val cache = getCache(iapType)
        // On a memory miss the value is read from preferences and copied into the memory cache.
        // Only set() writes these files, so each stored value is a Boolean.
        return cache[sku] ?: (getPrefs(iapType).all[sku] as Boolean?)?.apply { cache[sku] = this }
    }
}
