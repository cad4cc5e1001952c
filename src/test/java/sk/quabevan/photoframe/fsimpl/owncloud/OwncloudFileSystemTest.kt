package sk.quabevan.photoframe.fsimpl.owncloud

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OwncloudFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    private val multistatus = """<?xml version="1.0"?>
        <d:multistatus xmlns:d="DAV:">
          <d:response><d:href>/oc/remote.php/webdav/</d:href>
            <d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>
          <d:response><d:href>/oc/remote.php/webdav/my%20album/</d:href>
            <d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>
          <d:response><d:href>/oc/remote.php/webdav/p.jpg</d:href>
            <d:propstat><d:prop><d:resourcetype/><d:getcontenttype>image/jpeg</d:getcontenttype><d:getcontentlength>3</d:getcontentlength>
              <d:getlastmodified>Wed, 01 Jan 2020 10:00:00 GMT</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>
        </d:multistatus>"""

    @Test
    fun listsTheRootAndDownloadsAFileOverWebdavWithBasicAuth() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/oc/remote.php/webdav/") { ex ->
            val authorized = ex.requestHeaders.getFirst("Authorization") == "Basic " + Base64.getEncoder().encodeToString("joe:secret".toByteArray())
            val (status, body) = when {
                !authorized -> 401 to ""
                ex.requestMethod == "PROPFIND" && ex.requestURI.path == "/oc/remote.php/webdav/" && ex.requestHeaders.getFirst("Depth") == "1" -> 207 to multistatus
                ex.requestMethod == "GET" && ex.requestURI.path == "/oc/remote.php/webdav/p.jpg" -> 200 to "abc"
                else -> 404 to ""
            }
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val fs = OwncloudFileSystem(RuntimeEnvironment.getApplication(), "http://127.0.0.1:${server.address.port}/oc", "joe", "secret")

            val files = fs.list(null) {}.sortedBy { it.name }
            assertEquals(listOf("/my album" to true, "/p.jpg" to false), files.map { it.id to it.isDirectory })
            assertEquals(3L, files[1].size)
            assertEquals(1577872800000L, files[1].lastModified)

            val local = fs.read(files[1], tmp.root)
            assertEquals("abc", local.localCache.readText())
        } finally {
            server.stop(0)
        }
    }
}
