/*
 * Collects a host, a share and optional credentials from a form, builds a Samba3 stream source
 * from them, and checks it by listing its root before keeping it. The connect button validates the
 * fields, and connectTo builds the source and runs the check inside asyncWithDialog. The caught
 * throwable, or null on success, is passed to onTestConnectionResult through ui. An access-control
 * failure asks for credentials and checks the same source again, any other failure shows an error,
 * and success saves the source and finishes with RESULT_OK.
 */
package sk.quabevan.photoframe.fsimpl.samba3

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import java.security.AccessControlException
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.asyncWithDialog
import sk.quabevan.photoframe.util.android.toDisplayableString
import sk.quabevan.photoframe.util.android.ui

class AddSamba3ShareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_samba3_share)
        supportActionBar!!.hide()

        findViewById<View>(R.id.connect).setOnClickListener(View.OnClickListener {
            val host = findViewById<EditText>(R.id.hostName).text.toString().trim()
            val share = findViewById<EditText>(R.id.shareName).text.toString().trim()
            // Only host and share are required here; blank user and password fields are allowed
            // and become null later.
            if (host.isBlank() || share.isBlank()) {
                DialogUtils(this).showErrorDialog("Please enter the host name and/or the share name")
            } else {
                val user = findViewById<EditText>(R.id.user).text.toString().trim()
                val password = findViewById<EditText>(R.id.password).text.toString().trim()
                connectTo(host, share, user, password)
            }
        })
    }

    private fun connectTo(host: String, share: String, user: String, pass: String) {
        // Both the source name and its url join host and share with a slash, so host "nas" and
        // share "photos" give "nas/photos".
        connectTo(StreamSource.create("$host/$share", StreamSource.Type.Samba3).also {
            it.url = host + "/" + share
            it.username = if (user.isBlank()) null else user
            it.password = if (pass.isBlank()) null else pass
        })
    }

    private fun connectTo(src: StreamSource) {
        log.info("Attempting connect to $src")
        // A new file system is built on each attempt, so a retry picks up credentials stored on
        // the source since the last try.
        val system = StreamSource.Type.Samba3.newFileSystem(src, this)
        asyncWithDialog("Connecting to the Samba server, please wait") {
            val t = try {
                log.info("Probing root directory")
                // Listing with null checks the root; the result is only logged, and any throwable
                // is kept as the value of t rather than rethrown.
                val res = system.list(null) {}
                log.info("Success, returned ${res.map{it.id}}")
                null
            } catch (t: Throwable) {
                log.error("Failed to connect to the Samba server ${src.url}", t)
                t
            }
            ui {
                onTestConnectionResult(t, src)
            }
        }
    }

    fun onTestConnectionResult(t: Throwable?, src: StreamSource) {
        // The prompt is prefilled with the current credentials, and its callback stores the new
        // ones on the same source and calls connectTo again, so each accepted prompt runs another
        // check.
        if (t is AccessControlException) {
            DialogUtils(this).showUsernamePasswordDialog("Authentication Required",
                    "Invalid or no username and password was provided", { username, password ->
                src.username = username
                src.password = password
                connectTo(src)
            }, src.username, src.password)
        } else if (t != null) {
            DialogUtils(this).showErrorDialog("Failed to connect to ${src.url}: ${t.toDisplayableString()}")
        } else {
            // The source is loaded, appended and saved only after a successful check.
            val list = StreamSource.SList.load(this)
            list.sources.add(src)
            list.save(this)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        val log = LoggerFactory.getLogger(AddSamba3ShareActivity::class.java)

        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, AddSamba3ShareActivity::class.java))
        }
    }
}
