// Stand-in for the licence client's device-id source: derives this device's identity from
// Settings.Secure.ANDROID_ID and Build fields, read through the content resolver App sets.
package com.gitlab.mvysny.licenseonetime.client

import android.content.ContentResolver
import android.os.Build
import android.provider.Settings

object AndroidHwidAlgorithm {
    /** Set once by the application, before any [HwKey] is calculated. */
    var contentResolver: ContentResolver? = null

    /** The device's identifying text; the same on every call on one device (until a factory reset). */
    internal fun hwid(): String {
        val resolver = checkNotNull(contentResolver) { "AndroidHwidAlgorithm.contentResolver is not set" }
        val androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)
        return listOf(androidId, Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.BOARD).joinToString("|")
    }
}
