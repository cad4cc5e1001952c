package sk.quabevan.photoframe.iap

import com.gitlab.mvysny.licenseonetime.client.HwKey
import com.gitlab.mvysny.licenseonetime.client.UnlockKeys

import sk.quabevan.photoframe.App

/**
 * The licence-key alternative to Google Play: an unlock key issued for this device's hardware key (see
 * [LicenseKeyPurchaseActivity]) unlocks all features. The key is kept in `Config.licenseUnlockKey`.
 */
object LicenseKeyPurchases {
    /**
     * Whether the stored key verifies; null until checked. [invalidate] drops it, so the next [isPurchased]
     * checks the stored key anew.
     */
    @Volatile
    private var unlocked: Boolean? = null

    /** Checks [unlockKey] against this device's hardware key. */
    fun verify(unlockKey: String): Boolean = UnlockKeys.verify(HwKey.calculateHwkey(), unlockKey)

    fun invalidate() {
        unlocked = null
    }

    /** A stored key unlocks every feature, but only while it verifies. */
    fun isPurchased(feature: InAppPurchasesStrategy.Feature): Boolean =
        unlocked ?: (App.getConfig().licenseUnlockKey?.let { verify(it) } ?: false).also { unlocked = it }
}
