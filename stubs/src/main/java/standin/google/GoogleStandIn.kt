// Replacement for the Google services that the Google Drive and Google Photos sources reach: the Drive API v2
// (www.googleapis.com), the Photos Library API (photoslibrary.googleapis.com), the image addresses that both hand out
// (lh3.googleusercontent.com) and the device sign-in that Play services asks for an app's token (android.clients.google.com,
// asked here by the host that plays Play services). One HTTPS server on this machine answers all four host names,
// serving a folder as one Google account.
package standin.google

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.URLConnection
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn
import standin.StandIn.decode
import standin.StandIn.encode

/**
 * Serves the folder [root] as the Google account [account]; every answer is computed from its files, whose ids are
 * their paths, encoded:
 * - `POST android.clients.google.com/auth` (form `Email`, `service=oauth2:SCOPES`): `Auth=TOKEN`, a new token for
 *   those scopes held in memory; `Error=NeedPermission` once the account has withdrawn the app's access ([revoke]),
 *   `Error=BadAuthentication` for another account;
 * - Drive: `GET /drive/v2/files?q=...` (`'ID' in parents`, the folder itself being `root`, and `mimeType contains
 *   '...'`; pages of `maxResults`, else 100, with `pageToken`) and `GET /drive/v2/files/ID?alt=media` (the bytes);
 * - Photos: `GET /v1/albums` (the top folders, pages of 20), `POST /v1/mediaItems:search` (an album's photos, all
 *   under its folder; without `albumId` the library's) and `GET /v1/mediaItems` (the library: every photo), pages of
 *   `pageSize`, else 25;
 * - `GET lh3.googleusercontent.com/.../ID=PARAMS`: the photo scaled to fit `wW-hH` or `sS`, with `-c` cropped to it;
 *   Drive's `thumbnailLink` (`=s220`) and Photos' `baseUrl` lead here.
 * [pageSize], when given, stands for every default page size. A token that it did not give, or that was revoked, gets
 * 401 as each API words it, a token for the other API's scope 403, an unknown id 404. Nothing is written.
 */
class GoogleStandIn(root: File, private val account: String, private val pageSize: Int? = null) {
    private val root = root.canonicalFile
    /** The tokens given, each with the scopes that it was asked for. */
    private val tokens = ConcurrentHashMap<String, String>()
    @Volatile private var revoked = false

    fun start(): HttpsServer = StandIn.start("www.googleapis.com") { ex ->
        when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
            "android.clients.google.com" -> auth(ex)
            "lh3.googleusercontent.com" -> image(ex)
            "photoslibrary.googleapis.com" -> if (authorized(ex, "photoslibrary")) photos(ex)
            else -> if (authorized(ex, "drive")) drive(ex)
        }
    }

    /** The account withdraws the app's access (in its Google account's settings): its tokens stop working, and new ones are refused. */
    fun revoke() {
        revoked = true
        tokens.clear()
    }

    private fun auth(ex: HttpExchange) {
        val form = StandIn.query(ex, ex.requestBody.readBytes().decodeToString())
        val answer = when {
            form["Email"] != account -> "Error=BadAuthentication"
            revoked -> "Error=NeedPermission"
            else -> UUID.randomUUID().toString().let { tokens["ya29.$it"] = form["service"].orEmpty(); "Auth=ya29.$it\nExpiry=${Instant.now().epochSecond + 3600}" }
        }
        StandIn.respond(ex, if (answer.startsWith("Auth")) 200 else 403, "$answer\n".toByteArray(), "text/plain")
    }

    private fun authorized(ex: HttpExchange, api: String): Boolean {
        val scopes = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        if (scopes == null) error(ex, 401, if (api == "drive") "Invalid Credentials" else "Request had invalid authentication credentials.")
        else if ("/auth/$api" !in scopes) error(ex, 403, "Request had insufficient authentication scopes.")
        return scopes != null && "/auth/$api" in scopes
    }

    private fun drive(ex: HttpExchange) {
        val q = StandIn.query(ex)
        if (ex.requestURI.path != "/drive/v2/files") {
            val id = ex.requestURI.path.removePrefix("/drive/v2/files/")
            val file = file(id)?.takeIf { it.isFile && q["alt"] == "media" } ?: return error(ex, 404, "File not found: $id.")
            return StandIn.respond(ex, 200, file.readBytes(), mimeType(file))
        }
        val query = q["q"].orEmpty()
        val parent = Regex("'([^']*)' in parents").find(query)?.groupValues?.get(1)
        val mime = Regex("mimeType contains '([^']*)'").find(query)?.groupValues?.get(1)
        val dir = if (parent == null) null else file(parent)?.takeIf { it.isDirectory } ?: return error(ex, 404, "File not found: $parent.")
        val files = (dir?.listFiles()?.asSequence() ?: root.walk().drop(1)).filter { mime == null || mime in mimeType(it) }
        page(ex, files.sortedBy { it.path }.toList(), q["pageToken"], q["maxResults"]?.toIntOrNull() ?: pageSize ?: 100, "items") { driveFile(it) }
    }

    private fun driveFile(f: File): JSONObject {
        val id = id(f)
        val json = JSONObject().put("kind", "drive#file").put("id", id).put("title", f.name).put("mimeType", mimeType(f))
            .put("modifiedDate", Instant.ofEpochMilli(f.lastModified()).toString())
        if (f.isDirectory) return json
        json.put("fileSize", f.length().toString()).put("downloadUrl", "https://www.googleapis.com/drive/v2/files/$id?alt=media&source=downloadUrl")
        return if (mimeType(f).startsWith("image/")) json.put("thumbnailLink", "https://lh3.googleusercontent.com/drive-storage/$id=s220") else json
    }

    private fun photos(ex: HttpExchange) {
        val q = StandIn.query(ex)
        fun size(default: Int) = q["pageSize"]?.toIntOrNull() ?: pageSize ?: default
        when (ex.requestURI.path) {
            "/v1/albums" -> page(ex, root.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }, q["pageToken"], size(20), "albums") {
                JSONObject().put("id", id(it)).put("title", it.name).put("mediaItemsCount", photos(it).size.toString())
            }
            "/v1/mediaItems" -> page(ex, photos(root), q["pageToken"], size(25), "mediaItems") { mediaItem(it) }
            "/v1/mediaItems:search" -> {
                val body = JSONObject(ex.requestBody.readBytes().decodeToString())
                val albumId = body.optString("albumId")
                val album = if (albumId.isEmpty()) root else file(albumId)?.takeIf { it.isDirectory && it.parentFile == root } ?: return error(ex, 404, "Requested entity was not found.")
                page(ex, photos(album), body.optString("pageToken").ifEmpty { null }, body.optInt("pageSize").takeIf { it > 0 } ?: size(25), "mediaItems") { mediaItem(it) }
            }
            else -> error(ex, 404, "Requested entity was not found.")
        }
    }

    private fun photos(dir: File) = dir.walk().filter { it.isFile && mimeType(it).startsWith("image/") }.sortedBy { it.path }.toList()

    private fun mediaItem(f: File): JSONObject = JSONObject().put("id", id(f)).put("filename", f.name).put("mimeType", mimeType(f))
        .put("baseUrl", "https://lh3.googleusercontent.com/lr/${id(f)}")
        .put("mediaMetadata", JSONObject().put("creationTime", Instant.ofEpochMilli(f.lastModified()).toString()).put("photo", JSONObject()))

    /** One page of [all], from the place that [token] gives: [key]'s list, and the next page's token while there is one. */
    private fun page(ex: HttpExchange, all: List<File>, token: String?, size: Int, key: String, item: (File) -> JSONObject) {
        val offset = if (token == null) 0 else decode(token)?.toIntOrNull() ?: return error(ex, 400, "Invalid page token.")
        val page = all.drop(offset).take(size)
        val json = JSONObject().put(key, JSONArray(page.map(item)))
        if (offset + page.size < all.size) json.put("nextPageToken", encode("${offset + page.size}"))
        json(ex, 200, json)
    }

    private fun image(ex: HttpExchange) {
        val name = ex.requestURI.path.substringAfterLast('/')
        val file = file(name.substringBefore('='))?.takeIf { it.isFile } ?: return StandIn.respond(ex, 404, ByteArray(0))
        val params = name.substringAfter('=', "").split('-')
        fun param(p: Char) = params.firstOrNull { it.firstOrNull() == p }?.drop(1)?.toIntOrNull()
        val image = ImageIO.read(file) ?: return StandIn.respond(ex, 415, ByteArray(0))
        StandIn.respond(ex, 200, StandIn.jpeg(image, param('w') ?: param('s') ?: image.width, param('h') ?: param('s') ?: image.height, "c" in params), "image/jpeg")
    }

    /** The API's error, as Drive (`errors` with a reason) or the Photos Library API (a status) words it. */
    private fun error(ex: HttpExchange, code: Int, message: String) {
        val reason = mapOf(400 to ("invalid" to "INVALID_ARGUMENT"), 401 to ("authError" to "UNAUTHENTICATED"),
            403 to ("insufficientPermissions" to "PERMISSION_DENIED"), 404 to ("notFound" to "NOT_FOUND")).getValue(code)
        val error = JSONObject().put("code", code).put("message", message)
        if (ex.requestURI.path.startsWith("/drive/")) error.put("errors", JSONArray().put(JSONObject().put("domain", "global").put("reason", reason.first).put("message", message)))
        else error.put("status", reason.second)
        json(ex, code, JSONObject().put("error", error))
    }

    private fun json(ex: HttpExchange, code: Int, json: JSONObject) = StandIn.json(ex, code, json, "application/json; charset=UTF-8")

    private fun mimeType(f: File) = if (f.isDirectory) "application/vnd.google-apps.folder" else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"

    private fun id(f: File) = encode("/" + f.relativeTo(root).invariantSeparatorsPath)

    /** The file whose id is [id] (`root` is the folder), or null. */
    private fun file(id: String): File? {
        val path = if (id == "root") "/" else decode(id) ?: return null
        return File(root, path).canonicalFile.takeIf { it.startsWith(root) && it.exists() }
    }
}
