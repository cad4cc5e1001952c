// The client side of MegaStandIn's plain JSON route, shared by the two Mega client stand-ins (stubs/.../nz/mega/sdk and
// stubs/.../com/github/ale46/mega_java), which talk to that replacement server in place of Mega's ciphered protocol.
package standin.mega

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.function.Function
import java.util.function.LongConsumer
import org.json.JSONArray
import org.json.JSONObject

object MegaRoute {
    /** The server refused the call: [code] is Mega's error code (-9 a wrong e-mail or password or no such file, -15 no session). */
    class Refused(val code: Int, message: String) : IOException(message)

    /** A new session of the account. */
    @JvmStatic @Throws(IOException::class)
    fun login(email: String, password: String): String =
        json(open("https://${MegaStandIn.HOST}/login", JSONObject().put("email", email).put("password", password))).getString("sid")

    /** The account's whole tree, the root first (MegaStandIn's `/nodes`). */
    @JvmStatic @Throws(IOException::class)
    fun nodes(sid: String?): JSONArray = json(open("https://${MegaStandIn.HOST}/nodes?sid=$sid")).getJSONArray("nodes")

    /** The address of the file [handle]'s bytes. */
    @JvmStatic @Throws(IOException::class)
    fun url(sid: String?, handle: String): String =
        json(open("https://${MegaStandIn.HOST}/url?sid=$sid&handle=" + URLEncoder.encode(handle, "UTF-8"))).getString("url")

    /** Writes the bytes at [url] to the file that [target] gives for the file's name, telling [progress] the bytes so far; that file. */
    @JvmStatic @Throws(IOException::class)
    fun download(url: String, target: Function<String, File>, progress: LongConsumer): File {
        val connection = open(url)
        val name = URLDecoder.decode(connection.getHeaderField("Content-Disposition").substringAfter("''"), "UTF-8")
        val file = target.apply(name)
        connection.inputStream.use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(65536)
                var total = 0L
                while (true) {
                    val n = input.read(buffer).takeIf { it >= 0 } ?: break
                    output.write(buffer, 0, n)
                    total += n
                    progress.accept(total)
                }
            }
        }
        return file
    }

    /** [url] asked (with [body], POSTed), its refusal thrown. */
    private fun open(url: String, body: JSONObject? = null): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        if (connection.responseCode >= 400) {
            val error = JSONObject(connection.errorStream.use { it.readBytes().decodeToString() })
            throw Refused(error.getInt("error"), error.getString("message"))
        }
        return connection
    }

    private fun json(connection: HttpURLConnection) = JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
}
