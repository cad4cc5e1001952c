@file:JvmName("DLNAKt")

package sk.quabevan.photoframe.fsimpl.dlna

import java.io.InputStream
import java.net.URL

import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.model.meta.RemoteService
import org.fourthline.cling.support.model.Res

fun RemoteDevice.getContentDirectoryService(): RemoteService? {
    // Returns the first matching service, or null when the device has none.
    return services.firstOrNull { it.isContentDirectory }
}

val RemoteService.isContentDirectory: Boolean
    get() {
        val type = serviceType.toString()
        // The prefix ends before the version number, so any ContentDirectory version matches.
        return type.startsWith("urn:schemas-upnp-org:service:ContentDirectory:")
    }

/**
 * Vrati InputStream z resource a metoda co vola musi ten stream zatvorit
 * via .close()
 */
fun Res.inputStream(): InputStream = URL(value).openStream()
