/*
 * Asks the user to rate the app and opens the store listing. Each maybeNagForRating call counts
 * down App.config.ratingCountdown. Once the count is negative and the app is not marked rated, a
 * snackbar leads to a dialog whose Rate and Sorry buttons set isAlreadyRated. openGooglePlay uses
 * isAmazon to pick the store and falls back to a web page.
 */
package sk.quabevan.photoframe.util.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.design.widget.Snackbar
import android.view.View
import org.jetbrains.anko.alert
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App

private val AMAZON = "com.amazon.venezia"

fun View.maybeNagForRating() {
    // On a TV without Google Play the countdown is left alone and nothing is shown.
    if (isTV() && !isGooglePlayAvailable()) {
        return
    }
    val log = LoggerFactory.getLogger(App::class.java)
    // Example: starting at 2, the calls move it 2→1, 1→0 and 0→-1, and the fourth call is the
    // first to prompt.
    if (App.config.ratingCountdown >= 0) {
        App.config.ratingCountdown--
        log.info("Rating countdown: ${App.config.ratingCountdown}")
    } else if (!App.config.isAlreadyRated) {
        log.info("Rating countdown: ${App.config.ratingCountdown} and not rated yet, opening dialog")
        Snackbar.make(this, "Please help us by rating the app ;)", Snackbar.LENGTH_LONG).setAction("RATE") {
            this@maybeNagForRating.activity.alert("Good rating attracts more users, which means more revenue, which means better maintenance and features for everyone \\o/", "Please help by rating!") {
                positiveButton("Rate") {
                    App.config.isAlreadyRated = true
                    it.dismiss()
                    openGooglePlay(this@maybeNagForRating.context, "sk.quabevan.photoframe")
                }

                // Later only closes the dialog, so the next call prompts again because the count
                // stays negative.
                neutralPressed("Later") {
                    it.dismiss()
                }

                negativeButton("Sorry") {
                    App.config.isAlreadyRated = true
                    it.dismiss()
                }
            }.show()
        }.show()
    } else {
        log.info("Rating countdown: ${App.config.ratingCountdown} but already rated, doing nothing")
    }
}


fun isAmazon(context: Context): Boolean {
    // With no known installer this returns false before the manufacturer check, so such an install
    // never counts as Amazon.
    val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName) ?: return false
    if (installerPackageName.equals(AMAZON, ignoreCase = true)) {
        return true
    }
    return Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
}

fun openGooglePlay(a: Context, packageName: String) {
    try {
        val url = (if (isAmazon(a)) "amzn://apps/android?p=" else "market://details?id=") + packageName
        val uri = Uri.parse(url)
        startActivity(a, Intent(Intent.ACTION_VIEW, uri))
    } catch (e: ActivityNotFoundException) {
        val url = (if (isAmazon(a)) ("http://www.amazon.com/gp/mas/dl/android?p=") else "http://play.google.com/store/apps/details?id=") + packageName
        val uri = Uri.parse(url)
        startActivity(a, Intent(Intent.ACTION_VIEW, uri))
    }

}
