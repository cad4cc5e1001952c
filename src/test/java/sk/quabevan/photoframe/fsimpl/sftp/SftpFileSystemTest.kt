/*
 * Tests adding an SFTP stream through SftpLoginActivity against a local server from startServer,
 * then using that stream. The test types the user and host:port, connects, confirms the dialog
 * showing the server's host key and answers the password prompt. Once the activity finishes, the
 * saved source builds a file system that lists and reads the photos folder. A second
 * SftpFileSystem with the saved token and a wrong password must fail authentication. Restarting
 * the server on the same port must make the first file system refuse the key it now meets.
 */
package sk.quabevan.photoframe.fsimpl.sftp

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.jcraft.jsch.JSchException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.quabevan.photoframe.startServer
import sk.quabevan.photoframe.stopServer
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.views
import sk.quabevan.photoframe.waitFor

@RunWith(RobolectricTestRunner::class)
class SftpFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Answers the dialog showing [message] with [text] typed in (if given) and OK. */
    private fun answer(message: String, text: String? = null) {
        // Matches the newest showing dialog whose message contains the text, so the host-key and
        // password dialogs can be told apart by their messages.
        val dialog = waitFor { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && shadowOf(it).message.contains(message) } }!!
        // The text is typed only when given, and the dialog must then hold exactly one EditText,
        // or single fails.
        text?.let { views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(it) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun addsAStreamPinningTheHostKeyListsAndReadsRefusingAWrongPasswordAndAChangedKey() {
        val photos = tmp.newFolder("photos").apply { File(this, "A").mkdir(); File(this, "p.jpg").writeText("abc") }
        var server = startServer("sftp", photos.path)
        try {
            val login = Robolectric.buildActivity(SftpLoginActivity::class.java).setup().get()
            // The first two EditText views in tree order are taken as user and host:port.
            val (user, hostPort) = views(login.window.decorView).filterIsInstance<EditText>()
            user.setText(server["user"])
            hostPort.setText("127.0.0.1:${server["port"]}")
            views(login.window.decorView).first { it is Button && it.text == "Connect" }.performClick()
            // The host-key dialog is found by the key text the server reports, so the dialog's
            // message must contain that value.
            answer(server.getValue("hostkey"))
            answer("Password for ${server["user"]}@127.0.0.1:${server["port"]}", server["password"])
            waitFor { login.isFinishing.takeIf { it } }
            val source = StreamSource.SList.load(login).sources.single { it.type == StreamSource.Type.Sftp }
            val fs = source.type.newFileSystem(source, login)

            val files = fs.list(null) {}.sortedBy { it.name }
            assertEquals(listOf("A" to true, "p.jpg" to false), files.map { it.name to it.isDirectory })
            assertEquals("abc", fs.read(files[1], tmp.root).localCache.readText())

            // Built straight from the saved username and token, so this connection differs from
            // the saved stream only by the password.
            val wrongPassword = SftpFileSystem(source.username!!, "wrong", "127.0.0.1", server.getValue("port").toInt(), source.token!!)
            assertEquals("Auth fail", assertThrows(JSchException::class.java) { wrongPassword.list(null) {} }.message)
            stopServer(server)
            // Reusing the port keeps the saved host:port, and with it the pinned key entry, in
            // use. Reassigning server makes finally stop the new instance.
            server = startServer("sftp", photos.path, server.getValue("port"))
            // The exact JSch message names the host in brackets together with its port.
            assertEquals("HostKey has been changed: [127.0.0.1]:${server["port"]}", assertThrows(JSchException::class.java) { fs.list(null) {} }.message)
        } finally {
            stopServer(server)
        }
    }
}
