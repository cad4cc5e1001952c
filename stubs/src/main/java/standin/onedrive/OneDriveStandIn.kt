// Replacement for the OneDrive service that the OneDrive SDK of the app's era calls for a Microsoft account: the API v1.0
// (api.onedrive.com), the account's token route (login.live.com) and the download addresses that the API hands out
// (public.files.1drv.com). One HTTPS server on this machine answers all three host names, serving a folder as one
// user's drive.
package standin.onedrive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.URLConnection
import java.time.Instant
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn
import standin.StandIn.decode
import standin.StandIn.encode
import standin.StandIn.json

/**
 * Serves the folder [root] as the signed-in user's OneDrive; every answer is computed from its files, whose ids are
 * their paths, encoded:
 * - `POST login.live.com/oauth20_token.srf` (form `client_id`, `scope`): a new bearer token, held in memory (the
 *   Microsoft account's sign-in pages are not rebuilt);
 * - `GET /v1.0/drive/root/children` and `/v1.0/drive/items/ID/children`: the folder's items (id, name, size, dates,
 *   `folder` or `file` facet), sorted by name, in pages of `$top`, else [pageSize], each but the last with an
 *   `@odata.nextLink` (a `$skiptoken`);
 * - `GET /v1.0/drive/items/ID/content`: 302 to the file's download address, which gives its bytes without a token.
 * A token that it did not give gets 401 `unauthenticated`; an unknown id, 404 `itemNotFound`. Nothing is written.
 */
class OneDriveStandIn(root: File, private val pageSize: Int = 10) {
    private val root = root.canonicalFile
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())

    fun start(): HttpsServer = StandIn.start("api.onedrive.com") { ex ->
        when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
            "login.live.com" -> token(ex)
            "public.files.1drv.com" -> file(ex.requestURI.path.removePrefix("/"))?.takeIf { it.isFile }
                ?.let { StandIn.respond(ex, 200, it.readBytes(), mimeType(it)) } ?: error(ex, 404, "itemNotFound", "Item does not exist")
            else -> api(ex)
        }
    }

    private fun token(ex: HttpExchange) {
        val form = StandIn.query(ex, ex.requestBody.readBytes().decodeToString())
        if (form["client_id"].isNullOrEmpty()) return json(ex, 400, JSONObject().put("error", "invalid_request").put("error_description", "The client_id is missing."))
        val token = UUID.randomUUID().toString()
        tokens += token
        json(ex, 200, JSONObject().put("token_type", "bearer").put("expires_in", 3600).put("scope", form["scope"].orEmpty()).put("access_token", token))
    }

    private fun api(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization")?.substringAfter(' ') !in tokens) return error(ex, 401, "unauthenticated", "Unauthenticated")
        val route = Regex("/v1.0/drive/(root|items/([^/]+))/(children|content)").matchEntire(ex.requestURI.path)
            ?: return error(ex, 400, "invalidRequest", "Invalid request")
        val item = (if (route.groupValues[1] == "root") root else file(route.groupValues[2])) ?: return error(ex, 404, "itemNotFound", "Item does not exist")
        if (route.groupValues[3] == "content") {
            if (!item.isFile) return error(ex, 400, "invalidRequest", "Only a file has content")
            ex.responseHeaders.set("Location", "https://public.files.1drv.com/${id(item)}")
            return StandIn.respond(ex, 302, ByteArray(0))
        }
        val q = StandIn.query(ex)
        val offset = q["\$skiptoken"]?.let { decode(it)?.toIntOrNull() ?: return error(ex, 400, "invalidRequest", "Invalid skip token") } ?: 0
        val size = q["\$top"]?.toIntOrNull() ?: pageSize
        val children = item.listFiles().orEmpty().sortedBy { it.name }
        val page = children.drop(offset).take(size)
        val json = JSONObject().put("value", JSONArray(page.map { item(it) }))
        if (offset + page.size < children.size) json.put("@odata.nextLink", "https://api.onedrive.com${ex.requestURI.path}?\$top=$size&\$skiptoken=${encode("${offset + page.size}")}")
        json(ex, 200, json)
    }

    private fun item(f: File): JSONObject {
        val modified = Instant.ofEpochMilli(f.lastModified()).toString()
        val json = JSONObject().put("id", id(f)).put("name", f.name).put("size", f.walk().filter { it.isFile }.sumOf { it.length() })
            .put("createdDateTime", modified).put("lastModifiedDateTime", modified)
        return if (f.isDirectory) json.put("folder", JSONObject().put("childCount", f.list().orEmpty().size))
        else json.put("file", JSONObject().put("mimeType", mimeType(f))).put("@content.downloadUrl", "https://public.files.1drv.com/${id(f)}")
    }

    /** The service's error: `{"error": {"code": ..., "message": ...}}`. */
    private fun error(ex: HttpExchange, status: Int, code: String, message: String) =
        json(ex, status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))

    private fun mimeType(f: File) = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"

    private fun id(f: File) = encode("/" + f.relativeTo(root).invariantSeparatorsPath)

    /** The file whose id is [id], or null. */
    private fun file(id: String): File? = decode(id)?.let { File(root, it).canonicalFile }?.takeIf { it.startsWith(root) && it.exists() }
}
