/*
 * Tests the licence-key purchase screen. Launched from a plain host activity, it shows the
 * device's hardware key and mails it through an intent that wraps an ACTION_SEND. It refuses a
 * made-up unlock key and stores nothing. A key written straight into the config still unlocks
 * neither remote streams nor daydream once cached purchase state is invalidated.
 */
package sk.quabevan.photoframe.iap

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.gitlab.mvysny.licenseonetime.client.HwKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.iap.InAppPurchasesStrategy.Feature

@RunWith(RobolectricTestRunner::class)
class LicenseKeyPurchaseActivityTest {
    @Test
    fun showsAndEmailsTheHardwareKeyAndRefusesAnUnlockKey() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        LicenseKeyPurchaseActivity.launch(host)
        // launch only starts an intent from the host, so the activity under test is built from the
        // intent Robolectric captured.
        val activity = Robolectric.buildActivity(LicenseKeyPurchaseActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val hwkey = HwKey.calculateHwkey().toExternal()
        assertEquals("Hardware key:\n$hwkey", activity.findViewById<TextView>(R.id.hwkey).text.toString())

        activity.findViewById<TextView>(R.id.emailHwkey).performClick()
        // The started intent carries the mail intent as EXTRA_INTENT, in the way a chooser does.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(hwkey))

        // The key is padded with spaces on both sides. It must still be refused and nothing
        // stored.
        activity.findViewById<TextView>(R.id.unlockKey).text = " ABCD-EFGH-1234 "
        activity.findViewById<TextView>(R.id.unlock).performClick()
        assertEquals("The unlock key is not valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(App.getConfig().licenseUnlockKey)
        assertFalse(LicenseKeyPurchases.isPurchased(Feature.RemoteStreams))

        // a key put into the settings by hand unlocks nothing either
        App.getConfig().licenseUnlockKey = "ABCD-EFGH-1234"
        // Drops the cached result so that the next isPurchased checks see the key now in the
        // config.
        LicenseKeyPurchases.invalidate()
        assertFalse(LicenseKeyPurchases.isPurchased(Feature.RemoteStreams) || LicenseKeyPurchases.isPurchased(Feature.Daydream))
    }
}
