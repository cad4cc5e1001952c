/*
 * Runs both SMB clients against a samba server that is started for each test over a temporary
 * folder: SambaFileSystem takes an smb URL, and Samba3FileSystem takes host and share. Each test
 * walks the same browse-and-read path through assertBrowsesAndReads. It then expects the first
 * list with a wrong password to throw AccessControlException.
 */
package sk.quabevan.photoframe.fsimpl

import java.io.File
import java.security.AccessControlException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fsimpl.samba.SambaFileSystem
import sk.quabevan.photoframe.fsimpl.samba3.Samba3FileSystem
import sk.quabevan.photoframe.startServer
import sk.quabevan.photoframe.stopServer

/** Both Windows-share clients against Debian's samba (servers/samba.sh) serving a folder with album/p.jpg. */
@RunWith(RobolectricTestRunner::class)
class SambaSharesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: Map<String, String>

    @Before
    fun startSamba() {
        val photos = tmp.newFolder("photos")
        File(photos, "album").mkdir()
        File(photos, "album/p.jpg").writeText("abc")
        // The folder is filled before the server starts, and the returned map supplies host,
        // share, user and password.
        server = startServer("samba", photos.path)
    }

    @After
    fun stopSamba() = stopServer(server)

    @Test
    fun theOldClientBrowsesAndReadsTheShareOverSmb1AndRejectsAWrongPassword() {
        // The old client's ids are full smb URLs, and folder ids end in a slash.
        val url = "smb://${server["host"]}/${server["share"]}/"
        assertBrowsesAndReads(SambaFileSystem(url, server["user"], server["password"]), "${url}album/", "${url}album/p.jpg")
        assertThrows(AccessControlException::class.java) { SambaFileSystem(url, server["user"], "wrong").list(null) {} }
    }

    @Test
    fun theNewClientBrowsesAndReadsTheShareAndRejectsAWrongPassword() {
        // The new client's ids are paths inside the share.
        fun fs(password: String?) = Samba3FileSystem(server.getValue("host"), server.getValue("share"), server["user"], password)
        assertBrowsesAndReads(fs(server["password"]), "album", "album/p.jpg")
        assertThrows(AccessControlException::class.java) { fs("wrong").list(null) {} }
    }

    /**
     * single requires exactly one entry at each level, and the read copy must hold the three bytes
     * written in startSamba.
     */
    private fun assertBrowsesAndReads(fs: IFileSystem, albumId: String, photoId: String) {
        val album = fs.list(null) {}.single()
        assertEquals(albumId to true, album.id to album.isDirectory)
        val photo = fs.list(album) {}.single()
        assertEquals(photoId to 3L, photo.id to photo.size)
        assertEquals("abc", fs.read(photo, tmp.newFolder()).localCache.readText())
    }
}
