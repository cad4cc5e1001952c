/*
 * Reports whether an intent resolves to an activity inside this app's own package. It returns
 * false when nothing resolves, and it logs an error before returning false when another package
 * would handle the intent.
 */
@file:JvmName("BrowserTVActivityKt")

package sk.quabevan.photoframe.tv

import android.app.Activity
import android.content.Intent

import org.slf4j.LoggerFactory

fun Activity.canThisAppHandleIntent(intent: Intent) : Boolean {
    val resolvedActivity = intent.resolveActivity(packageManager)
    if (resolvedActivity == null) {
        return false
    } else if (resolvedActivity.packageName != packageName) {
        LoggerFactory.getLogger(this::class.java).error("Intent $intent is not handled by this app but by ${resolvedActivity.packageName}, rejecting")
        return false
    } else {
        return true
    }
}
