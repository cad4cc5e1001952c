// Stand-in for the iCloud public-share client, which no registry serves, written from the app's calls: it parses a
// shared album's public link, and reads the album and its photos' addresses over iCloud's shared-streams web API
// (POST https://pNN-sharedstreams.icloud.com/TOKEN/sharedstreams/webstream and .../webasseturls) on the HTTP client
// that the app hands it.
package com.gitlab.mvysny.icloudphotopublicshare

import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/** The HTTP client the iCloud requests run on. */
interface SimplifiedHttpClient {
    /** POSTs [json] to [url]: the answer's status code and body. */
    fun postJson(url: String, json: String): Pair<Int, String>
}

class SimplifiedOkHttpClient(val client: OkHttpClient) : SimplifiedHttpClient {
    override fun postJson(url: String, json: String): Pair<Int, String> {
        val request = Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), json)).build()
        return client.newCall(request).execute().use { it.code() to it.body()!!.string() }
    }
}

object ICloud {
    lateinit var httpClient: SimplifiedHttpClient
}

/** One size of a photo, identified by its [checksum]. */
class ICloudDerivative(val checksum: String?, val fileSize: Long, val width: Int, val height: Int)

/** A photo of the album with its [derivatives] (its sizes); [dateCreated] is ISO-8601. */
class ICloudPhoto(val photoGuid: String?, val caption: String?, val dateCreated: String?, val derivatives: Map<String, ICloudDerivative>)

class ICloudShare(val photos: List<ICloudPhoto>)

/** The public shared album [albumId] (the token of its link). */
class ICloudClient(val albumId: String) {
    /** The album's partition: the one its token names, until the service answers that it lives on another. */
    @Volatile private var host = "p%02d-sharedstreams.icloud.com".format(
        albumId.drop(1).take(if (albumId[0] == 'A') 1 else 2).fold(0) { n, c -> n * 62 + BASE62.indexOf(c) })

    /** The album as the service has it now, every photo with its derivatives. */
    val share: ICloudShare
        get() {
            val photos = post("webstream", JSONObject().put("streamCtag", JSONObject.NULL)).optJSONArray("photos") ?: JSONArray()
            return ICloudShare((0 until photos.length()).map { photos.getJSONObject(it) }.map { p ->
                val derivatives = p.optJSONObject("derivatives") ?: JSONObject()
                ICloudPhoto(p.optString("photoGuid", null), p.optString("caption", null), p.optString("dateCreated", null),
                    derivatives.keys().asSequence().associateWith { key -> derivatives.getJSONObject(key).let {
                        ICloudDerivative(it.optString("checksum", null), it.optLong("fileSize", -1), it.optInt("width"), it.optInt("height"))
                    } })
            })
        }

    /** Where the derivative [checksum] of the photo [photoGuid] is downloaded from. */
    fun getDownloadUrl(photoGuid: String, checksum: String): URL {
        val items = post("webasseturls", JSONObject().put("photoGuids", JSONArray().put(photoGuid))).optJSONObject("items")
        val item = items?.optJSONObject(checksum) ?: throw FileNotFoundException("No photo $photoGuid of size $checksum in the album $albumId")
        return URL("https://" + item.getString("url_location") + item.getString("url_path"))
    }

    /** POSTs [body] to the album's [route], following the service to the album's partition (330). */
    private fun post(route: String, body: JSONObject): JSONObject {
        fun send() = ICloud.httpClient.postJson("https://$host/$albumId/sharedstreams/$route", body.toString())
        var (code, answer) = send()
        if (code == 330) {
            host = JSONObject(answer).getString("X-Apple-MMe-Host")
            send().let { code = it.first; answer = it.second }
        }
        if (code == 404) throw FileNotFoundException("No shared album $albumId")
        if (code != 200) throw IOException("The shared album $albumId answered $code")
        return JSONObject(answer)
    }

    override fun toString() = "ICloudClient(albumId=$albumId)"

    companion object {
        private const val BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

        /** Parses a public link such as https://www.icloud.com/sharedalbum/#B0Nx3hQv7KbR2tY (the token after the #) */
        fun parseURL(link: String): ICloudClient {
            val albumId = link.substringAfter('#', "")
            require(Regex("https?://(www\\.)?icloud\\.com/sharedalbum/([^#]*/)?").matches(link.substringBefore('#')) &&
                Regex("(A[0-9A-Za-z]|B[0-9A-Za-z]{2})[0-9A-Za-z]+").matches(albumId)) { "Not a link to a public iCloud shared album: $link" }
            return ICloudClient(albumId)
        }
    }
}
