/*
 * Adds a Samba share as a photo source. A typed server name, or a URL picked in the browser view,
 * becomes a Samba StreamSource, and the code tests it by listing its root directory in the
 * background behind a progress dialog. An AccessControlException asks for a username and password
 * and retries the same source. Any other failure shows an error. Success appends the source to the
 * saved list and finishes with RESULT_OK.
 */
package sk.quabevan.photoframe.fsimpl.samba

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import org.jetbrains.anko.setContentView
import org.slf4j.LoggerFactory
import java.net.MalformedURLException
import java.security.AccessControlException
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.asyncWithDialog
import sk.quabevan.photoframe.util.android.toDisplayableString
import sk.quabevan.photoframe.util.android.ui

class AddSambaShareActivity : AppCompatActivity() {


    companion object {
        val log = LoggerFactory.getLogger(AddSambaShareActivity::class.java)
        fun launch (activity: Activity) {
            activity.startActivity(Intent(activity, AddSambaShareActivity::class.java))
        }
    }


    private val ui = AddSambaShareUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        supportActionBar!!.hide()

        // Blank input only shows a snackbar. A MalformedURLException thrown while connecting is
        // logged and shown as an error dialog.
        ui.connect.setOnClickListener {
            val serverAddress = ui.serverName.text.toString().trim()
            if (serverAddress.isBlank()) {
                App.snackbar(this@AddSambaShareActivity, "Please enter the server name")
            } else {
                try {
                    connectTo(serverAddress)
                } catch (e: MalformedURLException) {
                    log.error("Failed to parse smb url", e)
                    DialogUtils(this@AddSambaShareActivity).showErrorDialog("Invalid server name: $e")
                }

            }
        }

        ui.sambaBrowser.listener = (object: SambaBrowserView.Listener {
            override fun connectTo(smbUrl: String) {
                this@AddSambaShareActivity.connectToURL(smbUrl)
            }
        })

        ui.refreshServerList.setOnClickListener {
            refreshSambaServerList("smb://")
        }
    }


    override fun onStart() {
        super.onStart()
        refreshSambaServerList("smb://")
    }

    private fun refreshSambaServerList(parentUrl: String) {
        ui.sambaBrowser.refreshServerList(parentUrl)
    }

    private fun connectTo(hostIpName: String) {
        if (!hostIpName.contains("/")) {
            // root
            refreshSambaServerList("smb://" + hostIpName)
        } else {
            // share
            val src = StreamSource.create("smb://" + hostIpName + "/", StreamSource.Type.Samba)
            src.url= "smb://" + hostIpName + "/"
            connectTo(src)
        }
    }

    private fun connectToURL(smbFile: String) {
        require(smbFile.startsWith("smb://")) { "$smbFile: not a smb:// url" }
        val src = StreamSource.create(smbFile, StreamSource.Type.Samba)
        src.url = smbFile
        connectTo(src)
    }


    private fun connectTo(src: StreamSource) {
        // The file system object is built on the calling thread. Only the listing inside
        // asyncWithDialog runs in the background.
        val system = StreamSource.Type.Samba.newFileSystem(src, this)

        asyncWithDialog("Connecting to the Samba server, please wait") {
            // probe the root directory; any failure is reported back on the UI thread
            val t: Throwable? = try {
                log.info("Probing root directory")
                log.info("Success, returned " + system.list(null) {}.map { it.id })
                null
            } catch (e: Throwable) {
                log.error("Failed to connect to the Samba server " + src.url, e)
                e
            }
            // The outcome goes back to the UI thread, where a null throwable means the test
            // succeeded.
            ui { onTestConnectionResult(t, src) }
        }
    }

    internal fun onTestConnectionResult(t: Throwable?, src: StreamSource) {
        if (t is AccessControlException) {
            DialogUtils(this@AddSambaShareActivity).showUsernamePasswordDialog("Authentication Required",
                    "Invalid or no username and password was provided",
                    { username, password ->
                        src.username = username
                        src.password = password
                        connectTo(src)
                    }, src.username, src.password)
        } else if (t != null) {
            DialogUtils(this@AddSambaShareActivity).showErrorDialog("Failed to connect to ${src.url}: ${t.toDisplayableString()}")
        } else {
            // The saved list is reloaded, the source is appended without checking for duplicates,
            // and the list is written back.
            val list = StreamSource.SList.load(this)
            list.sources.add(src)
            list.save(this)

            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
