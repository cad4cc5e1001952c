// Replacement for the Flickr service (api.flickr.com, farm66.static.flickr.com): an HTTPS server on this machine that
// serves a folder as one account's photos, for the OAuth 1.0a and REST calls that flickrj-android makes for the app.
package standin.flickr

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn
import standin.StandIn.hex

/**
 * Serves the folder [root] as the photos of the Flickr account [username]: each image file in it a photo (titled by its
 * name without the extension), each folder below it that holds images a photoset. Every answer is computed from the files:
 * - OAuth 1.0a: `GET /services/oauth/request_token` (a new request token for the `oauth_callback`), `GET
 *   /services/oauth/authorize` (the sign-in page, not rebuilt: redirects at once to that callback with the token and a
 *   verifier) and `POST /services/oauth/access_token` (the token and its verifier exchanged for an access token and the account);
 * - REST `/services/rest` in JSON: `flickr.photosets.getList`, `flickr.photosets.getPhotos`, `flickr.photos.search` (the
 *   account's photos, sorted as asked), `flickr.photos.getInfo` and `flickr.galleries.getList` (the account has none), paged
 *   with `page` and `per_page`, the extra `url_o` given where asked;
 * - the photo addresses `/SERVER/ID_SECRET[_SUFFIX].jpg` that the client builds: the photo scaled down to the suffix's size
 *   (`_n` 320, none 500, `_z` 640, `_h` 1600), `ID_ORIGINALSECRET_o.EXT` the file itself.
 * A token that it did not issue gets Flickr's `oauth_problem=token_rejected` or error 98; an unknown photo or photoset, error 1;
 * an address with a stale secret, 404. Nothing is written.
 */
class FlickrStandIn(private val root: File, private val username: String) {
    private class RequestToken(val callback: String, var verifier: String? = null)

    private val requestTokens = ConcurrentHashMap<String, RequestToken>()
    private val accessTokens = Collections.synchronizedSet(mutableSetOf<String>())
    private val nsid = "${hex(username).take(8).toLong(16) % 100_000_000}@N00"

    fun start(): HttpsServer = StandIn.start("api.flickr.com") { ex ->
        val params = StandIn.query(ex) + StandIn.query(ex, ex.requestBody.readBytes().decodeToString())
        when (ex.requestURI.path) {
            "/services/oauth/request_token" -> {
                val token = token()
                requestTokens[token] = RequestToken(params["oauth_callback"].orEmpty())
                text(ex, 200, "oauth_callback_confirmed=true&oauth_token=$token&oauth_token_secret=${secret()}")
            }
            "/services/oauth/authorize" -> authorize(ex, params["oauth_token"].orEmpty())
            "/services/oauth/access_token" -> accessToken(ex, params["oauth_token"].orEmpty(), params["oauth_verifier"])
            "/services/rest", "/services/rest/" ->
                if (params["oauth_token"]?.let { it !in accessTokens } == true) fail(ex, 98, "Invalid auth token") else rest(ex, params)
            else -> image(ex)
        }
    }

    /** The sign-in page: the user allows at once, and the browser goes back to the app's callback with a verifier. */
    private fun authorize(ex: HttpExchange, token: String) {
        val request = requestTokens[token] ?: return text(ex, 401, "oauth_problem=token_rejected")
        val verifier = secret().also { request.verifier = it }
        ex.responseHeaders.set("Location", request.callback + (if ('?' in request.callback) "&" else "?") + "oauth_token=$token&oauth_verifier=$verifier")
        StandIn.respond(ex, 302, ByteArray(0))
    }

    private fun accessToken(ex: HttpExchange, token: String, verifier: String?) {
        val request = requestTokens[token] ?: return text(ex, 401, "oauth_problem=token_rejected")
        if (request.verifier == null || request.verifier != verifier) return text(ex, 401, "oauth_problem=verifier_invalid")
        requestTokens.remove(token)
        val access = token().also { accessTokens += it }
        val name = URLEncoder.encode(username, "UTF-8")
        text(ex, 200, "fullname=$name&oauth_token=$access&oauth_token_secret=${secret()}&user_nsid=${URLEncoder.encode(nsid, "UTF-8")}&username=$name")
    }

    private fun rest(ex: HttpExchange, p: Map<String, String>) {
        val method = p["method"].orEmpty()
        if (p["user_id"]?.let { it != nsid } == true) return if (method == "flickr.photos.search") fail(ex, 2, "Unknown user") else fail(ex, 1, "User not found")
        val extras = p["extras"].orEmpty().split(',').toSet()
        when (method) {
            "flickr.photosets.getList" -> {
                val sets = root.walkTopDown().filter { it.isDirectory && it != root && photos(it).isNotEmpty() }.sortedBy { it.path }.toList()
                ok(ex, JSONObject().put("photosets", page(sets, p, 500).put("photoset", JSONArray(sets.paged(p, 500).map { photoset(it) }))))
            }
            "flickr.photosets.getPhotos" -> {
                val set = root.walkTopDown().firstOrNull { it.isDirectory && it != root && setId(it) == p["photoset_id"] && photos(it).isNotEmpty() }
                    ?: return fail(ex, 1, "Photoset not found")
                val photos = photos(set)
                ok(ex, JSONObject().put("photoset", page(photos, p, 500).put("per_page", p.perPage(500)).put("id", setId(set)).put("primary", id(photos[0]))
                    .put("owner", nsid).put("ownername", username).put("title", set.name)
                    .put("photo", JSONArray(photos.paged(p, 500).map { photo(it, extras).put("isprimary", if (it == photos[0]) "1" else "0") }))))
            }
            "flickr.photos.search" -> {
                val sort = p["sort"] ?: "date-posted-desc"
                val photos = all().sortedBy { if (sort.startsWith("date-")) "%020d".format(it.lastModified()) else id(it) }
                    .let { if (sort.endsWith("-desc")) it.reversed() else it }
                ok(ex, JSONObject().put("photos", page(photos, p, 100).put("photo", JSONArray(photos.paged(p, 100).map { photo(it, extras).put("owner", nsid) }))))
            }
            "flickr.photos.getInfo" -> info(ex, all().firstOrNull { id(it) == p["photo_id"] })
            "flickr.galleries.getList" -> ok(ex, JSONObject().put("galleries", page(emptyList<File>(), p, 100).put("gallery", JSONArray())))
            else -> fail(ex, 112, "Method \"$method\" not found")
        }
    }

    private fun info(ex: HttpExchange, file: File?) {
        file ?: return fail(ex, 1, "Photo not found")
        val seconds = (file.lastModified() / 1000).toString()
        val taken = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(file.lastModified()))
        ok(ex, JSONObject().put("photo", JSONObject().put("id", id(file)).put("secret", secret(file)).put("server", server(file)).put("farm", FARM)
            .put("dateuploaded", seconds).put("isfavorite", 0).put("license", "0").put("rotation", 0)
            .put("originalsecret", secret(file, "o")).put("originalformat", file.extension.lowercase())
            .put("owner", JSONObject().put("nsid", nsid).put("username", username).put("realname", username).put("location", ""))
            .put("title", JSONObject().put("_content", file.nameWithoutExtension)).put("description", JSONObject().put("_content", ""))
            .put("visibility", JSONObject().put("ispublic", 1).put("isfriend", 0).put("isfamily", 0))
            .put("dates", JSONObject().put("posted", seconds).put("taken", taken).put("takengranularity", 0).put("lastupdate", seconds))
            .put("media", "photo")))
    }

    /** A photo address: the file, or the photo scaled to the suffix's longest side, when the id, server and secret match. */
    private fun image(ex: HttpExchange) {
        val match = Regex("/(\\d+)/(\\d+)_([0-9a-f]+)(?:_([a-z]))?\\.(\\w+)").matchEntire(ex.requestURI.path)
        val (server, id, secret, suffix, ext) = match?.destructured ?: return StandIn.respond(ex, 404, ByteArray(0))
        val file = all().firstOrNull { id(it) == id && server(it) == server }
        val original = suffix == "o" && file != null && secret == secret(file, "o") && ext == file.extension.lowercase()
        val size = SIZES[suffix]
        if (file == null || !original && (size == null || secret != secret(file) || ext != "jpg")) return StandIn.respond(ex, 404, ByteArray(0))
        StandIn.respond(ex, 200, if (original) file.readBytes() else StandIn.jpeg(ImageIO.read(file), size!!, size), "image/jpeg")
    }

    private fun photoset(dir: File): JSONObject {
        val photos = photos(dir)
        val seconds = (dir.lastModified() / 1000).toString()
        return JSONObject().put("id", setId(dir)).put("primary", id(photos[0])).put("secret", secret(photos[0])).put("server", server(photos[0]))
            .put("farm", FARM).put("photos", photos.size).put("videos", 0).put("title", JSONObject().put("_content", dir.name))
            .put("description", JSONObject().put("_content", "")).put("date_create", seconds).put("date_update", seconds)
    }

    private fun photo(file: File, extras: Set<String>): JSONObject {
        val json = JSONObject().put("id", id(file)).put("secret", secret(file)).put("server", server(file)).put("farm", FARM)
            .put("title", file.nameWithoutExtension).put("ispublic", 1).put("isfriend", 0).put("isfamily", 0)
        if ("url_o" !in extras) return json
        val (width, height) = StandIn.dimensions(file)!!
        val url = "https://farm$FARM.static.flickr.com/${server(file)}/${id(file)}_${secret(file, "o")}_o.${file.extension.lowercase()}"
        return json.put("url_o", url).put("width_o", width).put("height_o", height)
    }

    /** The images directly in [dir], by name. */
    private fun photos(dir: File) = dir.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in TYPES }.sortedBy { it.name }

    private fun all() = root.walkTopDown().filter { it.isDirectory }.flatMap { photos(it) }.toList()

    /** The page of [total] items that [p] asks for, and its paging fields. */
    private fun page(total: List<*>, p: Map<String, String>, perPage: Int) = JSONObject().put("page", p.page()).put("perpage", p.perPage(perPage))
        .put("pages", (total.size + p.perPage(perPage) - 1) / p.perPage(perPage)).put("total", total.size.toString())

    private fun <T> List<T>.paged(p: Map<String, String>, perPage: Int) = drop((p.page() - 1) * p.perPage(perPage)).take(p.perPage(perPage))

    private fun Map<String, String>.page() = get("page")?.toIntOrNull()?.takeIf { it > 0 } ?: 1

    private fun Map<String, String>.perPage(default: Int) = get("per_page")?.toIntOrNull()?.takeIf { it > 0 }?.coerceAtMost(500) ?: default

    private fun path(file: File) = file.relativeTo(root).invariantSeparatorsPath

    private fun id(file: File) = (hex("photo/" + path(file)).take(10).toLong(16) % 100_000_000_000).toString()

    private fun setId(dir: File) = "72157" + "%012d".format(hex("set/" + path(dir)).take(12).toLong(16) % 1_000_000_000_000)

    private fun server(file: File) = (hex("server/" + path(file)).take(4).toInt(16) % 9999 + 1).toString()

    /** The secret of the photo's addresses ("o": of its original's): it changes with the file. */
    private fun secret(file: File, kind: String = "") = hex("$kind/${path(file)}/${file.lastModified()}/${file.length()}").take(10)

    private fun token() = "72157" + UUID.randomUUID().toString().filter { it.isDigit() }.take(12).padEnd(12, '0') + "-" + secret()

    private fun secret() = UUID.randomUUID().toString().replace("-", "").take(16)

    private fun ok(ex: HttpExchange, json: JSONObject) = StandIn.json(ex, 200, json.put("stat", "ok"))

    private fun fail(ex: HttpExchange, code: Int, message: String) =
        StandIn.json(ex, 200, JSONObject().put("stat", "fail").put("code", code).put("message", message))

    private fun text(ex: HttpExchange, status: Int, body: String) = StandIn.respond(ex, status, body.toByteArray(), "text/plain; charset=utf-8")

    private companion object {
        const val FARM = "66"
        val TYPES = setOf("jpg", "jpeg", "png", "gif")
        /** The longest side of each size that the app asks for, by its address suffix. */
        val SIZES = mapOf("n" to 320, "" to 500, "z" to 640, "h" to 1600)
    }
}
