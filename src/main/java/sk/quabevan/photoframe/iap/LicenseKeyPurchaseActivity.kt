/*
 * Screen for unlocking features with a license key. It shows the device's hardware key, lets the
 * user email that key so an unlock key can be issued, and checks a typed key. A valid key is saved
 * in the app config and LicenseKeyPurchases is invalidated. The screen then treats RemoteStreams
 * being reported as purchased as confirmation before closing.
 */
package sk.quabevan.photoframe.iap

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.gitlab.mvysny.licenseonetime.client.HwKey

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.util.android.DialogUtils

class LicenseKeyPurchaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.license_key_purchase)
        supportActionBar!!.hide()
        findViewById<TextView>(R.id.hwkey).text = "Hardware key:\n${HwKey.calculateHwkey().toExternal()}"
        findViewById<View>(R.id.emailHwkey).setOnClickListener { emailHwkey() }
        findViewById<View>(R.id.unlock).setOnClickListener {
            // The entered key is trimmed so surrounding whitespace, such as from pasting, does not
            // fail verification.
            val unlockKey = findViewById<TextView>(R.id.unlockKey).text.toString().trim()
            unlock(unlockKey)
        }
    }

    private fun unlock(unlockKey: String) {
        if (!LicenseKeyPurchases.verify(unlockKey)) {
            DialogUtils(this).showErrorDialog("The unlock key is not valid")
            return
        }
        // The key is saved only after verify succeeds, and invalidate is called before the
        // isPurchased check, so that check runs after the new key is stored.
        App.getConfig().licenseUnlockKey = unlockKey
        LicenseKeyPurchases.invalidate()
        if (LicenseKeyPurchases.isPurchased(InAppPurchasesStrategy.Feature.RemoteStreams)) {
            DialogUtils(this).showInfoDialog(null, "Thank you for your purchase! All features are now unlocked. Enjoy :)")
                    .setOnDismissListener { finish() }
        } else {
            DialogUtils(this).showErrorDialog("Something went wrong")
        }
    }

    private fun emailHwkey() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("licenses@photoframe.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "PhotoCloud License Purchase")
        intent.putExtra(Intent.EXTRA_TEXT, "Please send me the unlock key for Hardware Key\n\n${HwKey.calculateHwkey().toExternal()}\n\nThank you.")
        try {
            // Wrapping the intent in a chooser lets the user pick a mail app. If no activity can
            // handle it, the exception is caught and a toast is shown instead.
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, LicenseKeyPurchaseActivity::class.java))
        }
    }
}
