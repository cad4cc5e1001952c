// Stand-in for the iCloud public-share client, which no registry serves. iCloud cannot be had here: a link
// is parsed, but fetching the album or a photo fails with an IOException.
package com.gitlab.mvysny.icloudphotopublicshare

import java.io.IOException
import java.net.URL
import okhttp3.OkHttpClient

/** The HTTP client the iCloud requests would run on. */
interface SimplifiedHttpClient

class SimplifiedOkHttpClient(val client: OkHttpClient) : SimplifiedHttpClient

object ICloud {
    var httpClient: SimplifiedHttpClient? = null
}

class ICloudDerivative(val checksum: String?, val fileSize: Long, val width: Int, val height: Int)

class ICloudPhoto(val photoGuid: String?, val caption: String?, val dateCreated: String?, val derivatives: Map<String, ICloudDerivative>)

class ICloudShare(val photos: List<ICloudPhoto>)

/** The public shared album [albumId]. */
class ICloudClient(val albumId: String) {
    val share: ICloudShare
        get() = throw IOException("iCloud is not available in this build")

    fun getDownloadUrl(photoGuid: String, checksum: String): URL = throw IOException("iCloud is not available in this build")

    override fun toString() = "ICloudClient(albumId=$albumId)"

    companion object {
        /** Parses a public link such as https://www.icloud.com/sharedalbum/#B0aGWZuqDGKn1UW */
        fun parseURL(link: String): ICloudClient {
            val albumId = link.substringAfter('#', "")
            require(link.contains("icloud.com/sharedalbum/") && albumId.isNotBlank()) { "Not a link to a public iCloud shared album: $link" }
            return ICloudClient(albumId)
        }
    }
}
