// Replacement for the Dropbox service (www.dropbox.com, api.dropboxapi.com, content.dropboxapi.com): an HTTPS server on
// this machine that serves a folder as one account's Dropbox, for the API v2 routes the Dropbox SDK sends for the app.
package standin.dropbox

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn
import standin.StandIn.hex
import standin.StandIn.json

/**
 * Serves the folder [root] as the Dropbox of the account [email]; every answer is computed from its files:
 * - `GET www.dropbox.com/1/connect?k=APP_KEY&state=S` (the sign-in page, not rebuilt): redirects at once to the app's
 *   callback `db-APP_KEY://1/connect` with a new access token (`oauth_token_secret`), the account's uid and the state;
 * - `POST api.dropboxapi.com/2/users/get_current_account`, `/2/auth/token/revoke`, `/2/files/list_folder` (pages of
 *   [pageSize] entries, sorted by name) and `/2/files/list_folder/continue` (its cursor);
 * - `POST content.dropboxapi.com/2/files/download` and `/2/files/get_thumbnail` (the JPEG scaled to fit the size asked),
 *   their argument in the `Dropbox-API-Arg` header and the file's metadata in `Dropbox-API-Result`.
 * A token that it did not give, or that was revoked, gets 401 `invalid_access_token`; a path that is not there, 409
 * `path/not_found`. Nothing is written.
 */
class DropboxStandIn(private val root: File, private val email: String, private val pageSize: Int = 10) {
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())
    private val accountId = "dbid:" + hex(email).take(35)
    private val uid = hex(email).take(8).toLong(16).toString()

    fun start(): HttpsServer = StandIn.start("api.dropboxapi.com") { ex ->
        if (ex.requestURI.path == "/1/connect") return@start connect(ex)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return@start error(ex, 401, JSONObject().put(".tag", "invalid_access_token"), "invalid_access_token/")
        val body = ex.requestHeaders.getFirst("Dropbox-API-Arg") ?: ex.requestBody.readBytes().decodeToString()
        val arg = if (body.isBlank() || body == "null") JSONObject() else JSONObject(body)
        when (ex.requestURI.path) {
            "/2/users/get_current_account" -> json(ex, 200, account())
            "/2/auth/token/revoke" -> { tokens.remove(token); json(ex, 200, "null") }
            "/2/files/list_folder" -> listFolder(ex, arg.optString("path"), 0)
            "/2/files/list_folder/continue" -> {
                val cursor = runCatching { String(Base64.getUrlDecoder().decode(arg.getString("cursor"))) }.getOrDefault("")
                if ('\n' !in cursor) error(ex, 409, JSONObject().put(".tag", "reset"), "reset/")
                else listFolder(ex, cursor.substringBefore('\n'), cursor.substringAfter('\n').toInt())
            }
            "/2/files/download" -> file(ex, arg.optString("path"), null)
            "/2/files/get_thumbnail" -> file(ex, arg.optString("path"), tag(arg.opt("size")) ?: "w64h64")
            else -> StandIn.respond(ex, 404, ByteArray(0))
        }
    }

    /** The sign-in: a new token, handed to the app's callback as the Dropbox app or web page hands it. */
    private fun connect(ex: HttpExchange) {
        val q = StandIn.query(ex)
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens += token
        val callback = "db-${q["k"]}://1/connect?oauth_token=oauth2%3A&oauth_token_secret=$token&uid=$uid&state=" + URLEncoder.encode(q["state"].orEmpty(), "UTF-8")
        ex.responseHeaders.set("Location", callback)
        StandIn.respond(ex, 302, ByteArray(0))
    }

    private fun account(): JSONObject {
        val name = email.substringBefore('@')
        return JSONObject().put("account_id", accountId).put("email", email).put("email_verified", true).put("disabled", false)
            .put("name", JSONObject().put("given_name", name).put("surname", "").put("familiar_name", name).put("display_name", name).put("abbreviated_name", name.take(2).uppercase()))
            .put("locale", "en").put("referral_link", "https://www.dropbox.com/referrals/$uid").put("is_paired", false)
            .put("account_type", JSONObject().put(".tag", "basic"))
            .put("root_info", JSONObject().put(".tag", "user").put("root_namespace_id", uid).put("home_namespace_id", uid))
    }

    private fun listFolder(ex: HttpExchange, path: String, offset: Int) {
        val dir = resolve(path)
        if (dir == null || !dir.exists()) return notFound(ex)
        if (!dir.isDirectory) return error(ex, 409, JSONObject().put(".tag", "path").put("path", JSONObject().put(".tag", "not_folder")), "path/not_folder/")
        val children = dir.listFiles().orEmpty().sortedBy { it.name }
        val page = children.drop(offset).take(pageSize)
        val hasMore = offset + page.size < children.size
        val cursor = Base64.getUrlEncoder().encodeToString("$path\n${offset + page.size}".toByteArray())
        json(ex, 200, JSONObject().put("entries", JSONArray(page.map { metadata(it) })).put("cursor", cursor).put("has_more", hasMore))
    }

    /** Sends [path]'s bytes, or with [size] (`w640h480`) its JPEG thumbnail, with its metadata in the result header. */
    private fun file(ex: HttpExchange, path: String, size: String?) {
        val file = resolve(path)
        if (file == null || !file.exists()) return notFound(ex)
        if (!file.isFile) return error(ex, 409, JSONObject().put(".tag", "path").put("path", JSONObject().put(".tag", "not_file")), "path/not_file/")
        val body = if (size == null) file.readBytes() else {
            val image = ImageIO.read(file)
                ?: return error(ex, 409, JSONObject().put(".tag", "unsupported_image"), "unsupported_image/")
            StandIn.jpeg(image, size.substringAfter('w').substringBefore('h').toInt(), size.substringAfter('h').toInt())
        }
        ex.responseHeaders.set("Dropbox-API-Result", metadata(file).toString())
        StandIn.respond(ex, 200, body, "application/octet-stream")
    }

    private fun metadata(file: File): JSONObject {
        val path = "/" + file.relativeTo(root).invariantSeparatorsPath
        // the SDK reads a union's tag only as the object's first field
        val json = JSONObject().put(".tag", if (file.isDirectory) "folder" else "file")
            .put("name", file.name).put("id", "id:" + hex(path).take(22)).put("path_display", path).put("path_lower", path.lowercase())
        if (file.isDirectory) return json
        val modified = iso(file.lastModified())
        return json.put("client_modified", modified).put("server_modified", modified)
            .put("rev", "%015x".format(file.lastModified())).put("size", file.length())
    }

    /** The file at the Dropbox path [path] ("" is the root), or null for a path that leaves the folder. */
    private fun resolve(path: String): File? = File(root, path).canonicalFile.takeIf { it.startsWith(root.canonicalFile) }

    private fun notFound(ex: HttpExchange) = error(ex, 409, JSONObject().put(".tag", "path").put("path", JSONObject().put(".tag", "not_found")), "path/not_found/")

    private fun error(ex: HttpExchange, status: Int, error: JSONObject, summary: String) =
        json(ex, status, JSONObject().put("error_summary", summary).put("error", error))

    /** A union's tag, sent as a string or as `{".tag": ...}`. */
    private fun tag(value: Any?): String? = (value as? JSONObject)?.optString(".tag") ?: value as? String

    private fun iso(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
}
