// Replacement for the Mega service (g.api.mega.co.nz) for the two Mega client stand-ins (stubs/.../nz/mega/sdk and
// stubs/.../com/github/ale46/mega_java): an HTTPS server on this machine that serves a folder as one account. Mega's
// own protocol (its ciphered nodes, keys and password derivation) is not rebuilt: both stand-ins talk to this server
// over a plain JSON route of this project's own design, below.
package standin.mega

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn
import standin.StandIn.json

/**
 * Serves the folder [root] as the Mega account of [email] with [password]; every answer is computed from its files:
 * - `POST /login` `{"email": ..., "password": ...}`: `{"sid": SESSION}`, a new session held in memory;
 * - `GET /nodes?sid=SESSION`: `{"nodes": [...]}`, the account's whole tree: the root (`"type": "root"`) and every
 *   folder and file below it, each `{"handle", "parent" (none at the root), "type": "root"|"folder"|"file", "name",
 *   "size", "modified" (seconds)}`, a folder's children sorted by name;
 * - `GET /url?sid=SESSION&handle=H`: `{"url": ...}`, the address of the file's bytes;
 * - `GET /download?sid=SESSION&handle=H`: the file's bytes, its name in `Content-Disposition`.
 * A refusal is `{"error": CODE, "message": ...}` with Mega's error codes: a wrong e-mail or password -9 (403), an
 * unknown session -15 (401), a handle that is no file of the account -9 (404). Nothing is written.
 */
class MegaStandIn(private val root: File, private val email: String, private val password: String) {
    private val sessions = Collections.synchronizedSet(mutableSetOf<String>())

    fun start(): HttpsServer = StandIn.start(HOST) { ex ->
        if (ex.requestURI.path == "/login") {
            val login = JSONObject(ex.requestBody.readBytes().decodeToString())
            if (!login.optString("email").equals(email, ignoreCase = true) || login.optString("password") != password)
                return@start error(ex, 403, -9, "incorrect e-mail or password")
            val sid = UUID.randomUUID().toString().replace("-", "")
            sessions += sid
            return@start json(ex, 200, JSONObject().put("sid", sid))
        }
        val q = StandIn.query(ex)
        if (q["sid"] !in sessions) return@start error(ex, 401, -15, "not logged in")
        when (ex.requestURI.path) {
            "/nodes" -> json(ex, 200, JSONObject().put("nodes", JSONArray(tree(root.canonicalFile, null))))
            "/url" -> if (file(q["handle"]) == null) notFound(ex) else json(ex, 200, JSONObject().put("url",
                "https://$HOST/download?sid=${q["sid"]}&handle=" + URLEncoder.encode(q["handle"], "UTF-8")))
            "/download" -> {
                val file = file(q["handle"]) ?: return@start notFound(ex)
                ex.responseHeaders.set("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20"))
                StandIn.respond(ex, 200, file.readBytes(), "application/octet-stream")
            }
            else -> StandIn.respond(ex, 404, ByteArray(0))
        }
    }

    /** [file] and every node below it, [parent] being its parent's handle. */
    private fun tree(file: File, parent: String?): List<JSONObject> {
        val node = JSONObject().put("handle", handle(file)).put("parent", parent ?: JSONObject.NULL)
            .put("type", if (parent == null) "root" else if (file.isDirectory) "folder" else "file")
            .put("name", if (parent == null) "Cloud Drive" else file.name)
            .put("size", if (file.isDirectory) 0 else file.length()).put("modified", file.lastModified() / 1000)
        return listOf(node) + file.listFiles().orEmpty().sortedBy { it.name }.flatMap { tree(it, handle(file)) }
    }

    /** The account's file whose handle is [handle], or null. */
    private fun file(handle: String?): File? = root.canonicalFile.walk().firstOrNull { it.isFile && handle(it) == handle }

    /** A node's handle: eight characters, as Mega's, from its path in the folder. */
    private fun handle(file: File): String = Base64.getUrlEncoder().encodeToString(
        MessageDigest.getInstance("SHA-1").digest(file.relativeTo(root.canonicalFile).invariantSeparatorsPath.toByteArray())).take(8)

    private fun notFound(ex: HttpExchange) = error(ex, 404, -9, "not found")

    private fun error(ex: HttpExchange, status: Int, code: Int, message: String) =
        json(ex, status, JSONObject().put("error", code).put("message", message))

    companion object {
        const val HOST = "g.api.mega.co.nz"
    }
}
