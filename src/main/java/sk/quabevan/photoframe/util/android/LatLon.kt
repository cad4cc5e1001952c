/*
 * Holds a latitude/longitude pair and acts on it in two ways: it opens a maps query for the point
 * in the browser, or it reverse-geocodes the point off the main thread and passes the first
 * address found (or null) to a callback on the UI thread.
 */
package sk.quabevan.photoframe.util.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import org.jetbrains.anko.doAsync
import org.slf4j.LoggerFactory
import java.util.Locale

data class LatLon(val lat: Float, val lon: Float) {
    companion object {
        val log = LoggerFactory.getLogger(LatLon::class.java)
    }

    fun showInGoogleMaps(activity: Activity) {
        // Locale.ENGLISH always writes the decimals with a dot, so the comma between lat and lon
        // stays the only separator.
        val url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f", lat, lon)
        activity.openInBrowser(url)
    }

    fun resolveToStreetName(ctx: Context, block: (Address?) -> Unit) {
        log.debug("Reverse-geocoding ${this}")
        // If the geocoder throws, the error is only logged and block is never called.
        ctx.doAsync({ ex -> log.error("Failed to reverse geocode $this: $ex", ex) }) {
            val geocoder = Geocoder(ctx)
            val addresses = geocoder.getFromLocation(lat.toDouble(), lon.toDouble(), 1)
            val addressesStr = addresses?.firstOrNull()?.let { addr ->
                (0..addr.maxAddressLineIndex).map {
                    addr.getAddressLine(it)
                }.joinToString()
            }.orEmpty()
            log.debug("Geocoded ${this@LatLon} to $addressesStr")

            ui { block(addresses?.firstOrNull()) }
        }
    }
}
