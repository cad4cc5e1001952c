// Replacement for iCloud's public shared albums: the shared-streams web API (pNN-sharedstreams.icloud.com) and the host
// that serves the photos (cvws.icloud-content.com). An HTTPS server on this machine serves a folder as one album.
package standin.icloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLConnection
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn
import standin.StandIn.dimensions
import standin.StandIn.hex

/**
 * Serves the folder [root] as the public shared album [TOKEN] (its link `https://www.icloud.com/sharedalbum/#TOKEN`);
 * every answer is computed from its files, each image of its tree a photo, captioned with its name:
 * - `POST pNN-sharedstreams.icloud.com/TOKEN/sharedstreams/webstream`: the album, its photos with their derivatives
 *   (the image itself and, for a larger one, a JPEG scaled to fit [SMALL] pixels), each by its longer side, with a
 *   checksum, size, width and height; on the partition NN that the token names (asked on another: 330, with the
 *   album's host in `X-Apple-MMe-Host`);
 * - `POST .../webasseturls` (`{"photoGuids": [...]}`): where each derivative of those photos is, by checksum;
 * - `GET cvws.icloud-content.com/S/CHECKSUM/NAME`: the derivative's bytes.
 * Another album, or a derivative that is no longer there, gets 404. Nothing is written.
 */
class ICloudStandIn(root: File) {
    private val root = root.canonicalFile
    /** The album's partition, which its token names. */
    private val host = "p23-sharedstreams.icloud.com"
    /** The smaller derivatives made, by their image's path and date. */
    private val scaled = ConcurrentHashMap<String, ByteArray>()

    private class Derivative(val checksum: String, val width: Int, val height: Int, val size: Long, val bytes: () -> ByteArray)

    fun start(): HttpsServer = StandIn.start(host) { ex ->
        val path = ex.requestURI.path
        when {
            path.startsWith("/S/") -> download(ex, path.removePrefix("/S/").substringBefore('/'))
            !path.startsWith("/$TOKEN/sharedstreams/") -> json(ex, 404, JSONObject())
            ex.requestHeaders.getFirst("Host")?.substringBefore(':') != host -> {
                ex.responseHeaders.set("X-Apple-MMe-Host", host)
                json(ex, 330, JSONObject().put("X-Apple-MMe-Host", host))
            }
            path.endsWith("/webstream") -> webstream(ex)
            path.endsWith("/webasseturls") -> assetUrls(ex)
            else -> json(ex, 404, JSONObject())
        }
    }

    private fun webstream(ex: HttpExchange) {
        val photos = photos().map { it to derivatives(it) }.filter { it.second.isNotEmpty() }
        json(ex, 200, JSONObject().put("streamName", root.name).put("itemsReturned", "${photos.size}").put("photos", JSONArray(photos.map { (f, derivatives) ->
            JSONObject().put("photoGuid", guid(f)).put("caption", f.nameWithoutExtension)
                .put("dateCreated", Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("derivatives", JSONObject(derivatives.mapValues { (_, d) ->
                    JSONObject().put("checksum", d.checksum).put("fileSize", "${d.size}").put("width", "${d.width}").put("height", "${d.height}")
                }))
        })))
    }

    private fun assetUrls(ex: HttpExchange) {
        val guids = JSONObject(ex.requestBody.readBytes().decodeToString()).optJSONArray("photoGuids") ?: JSONArray()
        val asked = (0 until guids.length()).map { guids.getString(it) }.toSet()
        val items = JSONObject()
        for (f in photos().filter { guid(it) in asked }) for (d in derivatives(f).values) {
            items.put(d.checksum, JSONObject().put("url_location", CONTENT).put("url_path", "/S/${d.checksum}/" + URLEncoder.encode(f.name, "UTF-8")))
        }
        json(ex, 200, JSONObject().put("items", items).put("locations", JSONObject().put(CONTENT, JSONObject().put("scheme", "https").put("hosts", JSONArray().put(CONTENT)))))
    }

    private fun download(ex: HttpExchange, checksum: String) {
        val derivative = photos().asSequence().flatMap { derivatives(it).values }.firstOrNull { it.checksum == checksum }
            ?: return StandIn.respond(ex, 404, ByteArray(0))
        StandIn.respond(ex, 200, derivative.bytes(), "image/jpeg")
    }

    private fun photos() = root.walk().filter { it.isFile && URLConnection.guessContentTypeFromName(it.name).orEmpty().startsWith("image/") }.sortedBy { it.path }.toList()

    private fun guid(f: File) = UUID.nameUUIDFromBytes(f.relativeTo(root).invariantSeparatorsPath.toByteArray()).toString().uppercase()

    /** [f]'s derivatives by their longer side; none where it is not an image. */
    private fun derivatives(f: File): Map<String, Derivative> {
        val (width, height) = dimensions(f) ?: return emptyMap()
        fun checksum(side: Int) = "01" + hex("${f.path}:${f.length()}:${f.lastModified()}:$side")
        val image = maxOf(width, height).let { "$it" to Derivative(checksum(it), width, height, f.length()) { f.readBytes() } }
        if (maxOf(width, height) <= SMALL) return mapOf(image)
        val small = scaled.getOrPut("${f.path}:${f.lastModified()}") { StandIn.jpeg(ImageIO.read(f), SMALL, SMALL) }
        val (w, h) = dimensions(ByteArrayInputStream(small))!!
        return mapOf(maxOf(w, h).let { "$it" to Derivative(checksum(it), w, h, small.size.toLong()) { small } }, image)
    }

    private fun json(ex: HttpExchange, code: Int, json: JSONObject) = StandIn.json(ex, code, json, "application/json; charset=UTF-8")

    companion object {
        /** The album's token: after its `B`, its partition in two base-62 digits ("0N", 23). */
        const val TOKEN = "B0Nx3hQv7KbR2tY"
        const val SMALL = 342
        private const val CONTENT = "cvws.icloud-content.com"
    }
}
