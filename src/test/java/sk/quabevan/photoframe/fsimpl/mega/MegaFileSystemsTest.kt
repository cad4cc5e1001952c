/*
 * Adds a Mega account through AddMegaActivity with each of the two clients, against a MegaStandIn
 * HTTPS server that is set up fresh for every test with folder A holding p.jpg, plus top.jpg. A
 * wrong password leaves a Failed alert, and its text differs by client. The right password
 * finishes the activity and saves a Mega source. assertListsAndReads then checks that the source
 * builds the chosen client class and that names, kinds, times, sizes and content come through it.
 */
package sk.quabevan.photoframe.fsimpl.mega

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.waitFor
import standin.mega.MegaStandIn

/** Both Mega clients, added on AddMegaActivity, against the Mega replacement (stubs/.../standin/mega) serving A/p.jpg and top.jpg. */
@RunWith(RobolectricTestRunner::class)
class MegaFileSystemsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var root: File
    private lateinit var server: HttpsServer

    @Before
    fun startMega() {
        root = tmp.newFolder("mega")
        File(root, "A").mkdir()
        File(root, "A/p.jpg").writeText("abc")
        File(root, "top.jpg").writeText("top")
        // The server accepts only this mail and password, and add is called either with it or with
        // wrong.
        server = MegaStandIn(root, "joe@example.com", "secret").start()
    }

    @After
    fun stopMega() = server.stop(0)

    @Test
    fun theNativeClientRejectsAWrongPasswordThenAddsListsAndReadsTheAccount() {
        // The native client's message wraps the refusal in two IOExceptions.
        assertEquals("Failed to connect: java.io.IOException: java.io.IOException: Incorrect email or password", add(R.id.megaClientOfficialNative, "wrong"))
        assertListsAndReads(add(R.id.megaClientOfficialNative, "secret") as IFileSystem, MegaNativeFileSystem::class.java)
    }

    @Test
    fun theJavaClientRejectsAWrongPasswordThenAddsListsAndReadsTheAccount() {
        // The Java client reports the refusal as a failed root listing with error -9, and only
        // that prefix is compared.
        assertTrue(add(R.id.megaClientJava, "wrong").toString().startsWith("Failed to connect: java.lang.RuntimeException: list(null) failed: Error -9"))
        assertListsAndReads(add(R.id.megaClientJava, "secret") as IFileSystem, MegaFileSystem::class.java)
    }

    /** Adds the account on AddMegaActivity with [client] chosen: the saved source's file system, or the error shown. */
    private fun add(client: Int, password: String): Any {
        val activity = Robolectric.setupActivity(AddMegaActivity::class.java)
        activity.findViewById<EditText>(R.id.mail).setText("joe@example.com")
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<RadioGroup>(R.id.megaClient).check(client)
        activity.findViewById<View>(R.id.connect).performClick()
        // waitFor repeats this until it gets a non-null value. A finishing activity means the
        // source was saved, so its file system is returned. Otherwise only an alert starting with
        // Failed counts, so other dialogs, or none, keep it waiting.
        return waitFor {
            if (activity.isFinishing) StreamSource.SList.load(activity).sources.single { it.type == StreamSource.Type.Mega }.let { StreamSource.Type.Mega.newFileSystem(it, activity) }
            else ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }?.takeIf { it.startsWith("Failed") }
        }!!
    }

    private fun assertListsAndReads(fs: IFileSystem, client: Class<*>) {
        // The exact class shows that the radio choice decided which client was built.
        assertEquals(client, fs.javaClass)
        val (a, top) = fs.list(null) {}
        assertEquals(listOf("A" to true, "top.jpg" to false), listOf(a, top).map { it.name to it.isDirectory })
        // The expected time drops its milliseconds, so 1234567 becomes 1234000, to match the whole
        // seconds the listing gives.
        assertEquals(File(root, "top.jpg").lastModified() / 1000 * 1000, top.lastModified)
        val p = fs.list(a) {}.single()
        assertEquals("p.jpg" to 3L, p.name to p.size)
        assertEquals("abc", fs.read(p, tmp.newFolder()).localCache.readText())
    }
}
