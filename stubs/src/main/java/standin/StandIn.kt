// Shared by the replacement servers in standin/*: an HTTPS server with the build's key, on the address that the
// hosts file (jdk.net.hosts.file) gives the service's host name.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIn {
    /** Serves [handle] over HTTPS on port [port] of the address of [host]; each exchange is closed after it. */
    fun start(host: String, port: Int = 443, handle: (HttpExchange) -> Unit): HttpsServer {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return server
    }

    /** The query's parameters (or a form's, [raw]), decoded. */
    fun query(ex: HttpExchange, raw: String = ex.requestURI.rawQuery.orEmpty()): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    fun respond(ex: HttpExchange, status: Int, body: ByteArray, contentType: String? = null) {
        contentType?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    /** [json] (an object, an array or a literal) as the answer. */
    fun json(ex: HttpExchange, status: Int, json: Any, contentType: String = "application/json") = respond(ex, status, json.toString().toByteArray(), contentType)

    /** The SHA-1 of [s] in hex: ids and checksums that stay the same for the same name. */
    fun hex(s: String): String = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** [s] in URL-safe Base64 without padding (ids, page tokens). */
    fun encode(s: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    /** What [encode] made [s] of, or null if it made nothing. */
    fun decode(s: String): String? = runCatching { String(Base64.getUrlDecoder().decode(s)) }.getOrNull()

    /** The width and height of the image [input] (a file or a stream), from its header; null if no reader knows it. */
    fun dimensions(input: Any): Pair<Int, Int>? = ImageIO.createImageInputStream(input)?.use { stream ->
        ImageIO.getImageReaders(stream).asSequence().firstOrNull()?.let { it.input = stream; it.getWidth(0) to it.getHeight(0) }
    }

    /** [image] as a JPEG, scaled down to fit [width] x [height], or with [crop] to cover it and cut to it about its middle. */
    fun jpeg(image: BufferedImage, width: Int, height: Int, crop: Boolean = false): ByteArray {
        val fit = listOf(width.toDouble() / image.width, height.toDouble() / image.height)
        val scale = minOf(1.0, if (crop) fit.max() else fit.min())
        val w = maxOf(1, (image.width * scale).toInt())
        val h = maxOf(1, (image.height * scale).toInt())
        val scaled = BufferedImage(if (crop) minOf(w, width) else w, if (crop) minOf(h, height) else h, BufferedImage.TYPE_INT_RGB)
        scaled.createGraphics().apply { drawImage(image, (scaled.width - w) / 2, (scaled.height - h) / 2, w, h, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(scaled, "jpg", it) }.toByteArray()
    }

    /** A TLS context with the key that the build made into the JVM's trust store (app/pom.xml). */
    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
