// Replacement for the Box service that the Box SDK stand-in (com.box.androidsdk) reaches: Box's API 2.0 and OAuth 2 token
// routes (api.box.com), its authorization page (account.box.com) and its download addresses (dl.boxcloud.com). One HTTPS
// server on this machine answers all three host names, serving a folder as one Box user's files.
package standin.box

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.URLConnection
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn
import standin.StandIn.json

/**
 * Serves the folder [root] as the Box files of the user [login] (named by its part before the `@`); every answer is
 * computed from its files, the root being folder `0` and every other file or folder having a number of its path as id:
 * - `GET account.box.com/api/oauth2/authorize?client_id=...&redirect_uri=...&state=...` (the sign-in page, not rebuilt):
 *   redirects at once to `redirect_uri` with a new code and the state, as when the user grants the app;
 * - `POST /oauth2/token` (`grant_type=authorization_code`, that code, once): a new access token; `POST /oauth2/revoke`;
 * - `GET /2.0/users/me`; `GET /2.0/folders/ID/items` (folders first, then files, by name; `offset`, `limit` of 100 else
 *   at most [maxLimit], Box's 1000 unless given; the `fields` asked for, else Box's mini items); `GET /2.0/search`
 *   (files and folders whose name has one of the query's words, of `file_extensions` when given; `offset`, `limit` of 30
 *   else at most 200);
 * - `GET /2.0/files/ID/content`: a redirect to a one-time `dl.boxcloud.com` address that gives the bytes, named in
 *   `Content-Disposition`; `GET /2.0/files/ID/thumbnail.jpg`: the image scaled to fit `max_width` x `max_height`.
 * A token that it did not give, or that was revoked, gets 401; an unknown id Box's `not_found` error. Nothing is written.
 */
class BoxStandIn(root: File, private val login: String, private val maxLimit: Int = 1000) {
    private val root = root.canonicalFile
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val downloads = ConcurrentHashMap<String, File>()

    fun start(): HttpsServer = StandIn.start("api.box.com") { ex ->
        val path = ex.requestURI.path
        val q = StandIn.query(ex)
        when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
            "account.box.com" -> authorize(ex, q)
            "dl.boxcloud.com" -> downloads.remove(path.split('/').getOrNull(3))?.let { content(ex, it) } ?: StandIn.respond(ex, 404, ByteArray(0))
            else -> api(ex, path, q)
        }
    }

    private fun api(ex: HttpExchange, path: String, q: Map<String, String>) {
        when {
            path == "/oauth2/token" -> token(ex, StandIn.query(ex, ex.requestBody.readBytes().decodeToString()))
            path == "/oauth2/revoke" -> { StandIn.query(ex, ex.requestBody.readBytes().decodeToString())["token"]?.let { tokens.remove(it) }; StandIn.respond(ex, 200, ByteArray(0)) }
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").let { it == null || it !in tokens } -> {
                ex.responseHeaders.set("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\", error_description=\"The access token provided is invalid.\"")
                StandIn.respond(ex, 401, ByteArray(0))
            }
            path == "/2.0/users/me" -> json(ex, 200, JSONObject().put("type", "user").put("id", id(login)).put("name", login.substringBefore('@'))
                .put("login", login).put("status", "active").put("space_used", size(this.root)))
            path == "/2.0/search" -> search(ex, q)
            else -> folderOrFile(ex, path.removePrefix("/2.0/"), q)
        }
    }

    private fun authorize(ex: HttpExchange, q: Map<String, String>) {
        val code = UUID.randomUUID().toString().replace("-", "")
        codes[code] = q["client_id"].orEmpty()
        ex.responseHeaders.set("Location", q["redirect_uri"] + "?code=$code&state=" + URLEncoder.encode(q["state"].orEmpty(), "UTF-8"))
        StandIn.respond(ex, 302, ByteArray(0))
    }

    private fun token(ex: HttpExchange, form: Map<String, String>) {
        if (form["grant_type"] != "authorization_code") return json(ex, 400, JSONObject().put("error", "unsupported_grant_type").put("error_description", "Grant type is not supported"))
        if (form["code"]?.let { codes.remove(it) }.let { it == null || it != form["client_id"] }) return json(ex, 400, JSONObject().put("error", "invalid_grant").put("error_description", "Auth code doesn't exist or is invalid for the client"))
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens += token
        json(ex, 200, JSONObject().put("access_token", token).put("restricted_to", JSONArray()).put("token_type", "bearer"))
    }

    /** The routes of one folder or file: `folders/ID/...`, `files/ID/...`. */
    private fun folderOrFile(ex: HttpExchange, path: String, q: Map<String, String>) {
        val (kind, id, rest) = path.split('/', limit = 3) + listOf("", "")
        val file = find(id)?.takeIf { it.isDirectory == (kind == "folders") } ?: return notFound(ex)
        when {
            kind == "folders" && rest == "items" -> {
                val items = file.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                page(ex, q, items, 100, maxLimit, JSONObject()) { item(it, q["fields"]?.split(',') ?: listOf("sequence_id", "name")) }
            }
            kind == "files" && rest == "content" -> {
                val key = UUID.randomUUID().toString().replace("-", "")
                downloads[key] = file
                ex.responseHeaders.set("Location", "https://dl.boxcloud.com/d/1/$key/download")
                StandIn.respond(ex, 302, ByteArray(0))
            }
            kind == "files" && rest == "thumbnail.jpg" -> {
                val image = ImageIO.read(file) ?: return error(ex, 400, "bad_request", "No thumbnail can be made of this file")
                fun size(name: String) = q[name]?.toIntOrNull() ?: 320
                StandIn.respond(ex, 200, StandIn.jpeg(image, size("max_width"), size("max_height")), "image/jpeg")
            }
            else -> notFound(ex)
        }
    }

    private fun search(ex: HttpExchange, q: Map<String, String>) {
        val query = words(q["query"].orEmpty())
        val extensions = q["file_extensions"]?.lowercase()?.split(',')
        val found = root.walk().drop(1).filter { f -> words(f.name).any { it in query } && (extensions == null || f.isFile && f.extension.lowercase() in extensions) }
        page(ex, q, found.sortedBy { it.path }.toList(), 30, 200, JSONObject().put("type", "search_results_items")) { item(it, q["fields"]?.split(',')) }
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** The entries from `offset` that `limit` (else [default], at most [most]) allows, in [json] with the paging. */
    private fun page(ex: HttpExchange, q: Map<String, String>, all: List<File>, default: Int, most: Int, json: JSONObject, item: (File) -> JSONObject) {
        val offset = q["offset"]?.toIntOrNull() ?: 0
        val limit = minOf(q["limit"]?.toIntOrNull() ?: default, most)
        json(ex, 200, json.put("total_count", all.size).put("offset", offset).put("limit", limit).put("entries", JSONArray(all.drop(offset).take(limit).map(item))))
    }

    /** The item's JSON: its type, id, etag and the [fields] asked for, else all. */
    private fun item(f: File, fields: List<String>?): JSONObject {
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(Date(f.lastModified()))
        val all = mapOf("type" to if (f.isDirectory) "folder" else "file", "id" to id(f), "sequence_id" to "0", "etag" to "0", "name" to f.name,
            "size" to size(f), "created_at" to date, "modified_at" to date, "content_created_at" to date, "content_modified_at" to date, "item_status" to "active")
        return JSONObject(if (fields == null) all else all.filterKeys { it in fields || it == "type" || it == "id" || it == "etag" })
    }

    private fun content(ex: HttpExchange, file: File) {
        ex.responseHeaders.set("Content-Disposition", "attachment;filename=\"${file.name}\";filename*=UTF-8''" + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20"))
        StandIn.respond(ex, 200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
    }

    private fun size(f: File) = f.walk().filter { it.isFile }.sumOf { it.length() }

    private fun id(f: File) = if (f == root) "0" else id("/" + f.relativeTo(root).invariantSeparatorsPath)

    /** A number from [s]: a Box id. */
    private fun id(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).take(6).fold(0L) { n, b -> n * 256 + (b.toInt() and 255) }.toString()

    /** The file or folder whose id is [id], or null. */
    private fun find(id: String): File? = root.walk().firstOrNull { id(it) == id }

    private fun notFound(ex: HttpExchange) = error(ex, 404, "not_found", "Not Found")

    private fun error(ex: HttpExchange, status: Int, code: String, message: String) = json(ex, status, JSONObject().put("type", "error").put("status", status)
        .put("code", code).put("help_url", "https://developer.box.com/guides/api-calls/permissions-and-errors/common-errors/").put("message", message)
        .put("request_id", UUID.randomUUID().toString().take(12)))

}
