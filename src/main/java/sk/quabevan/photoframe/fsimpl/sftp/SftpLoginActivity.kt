/*
 * Collects an SSH user name and a host with an optional port, then runs an SFTP login in the
 * background and reacts to its callbacks. connect checks the input, shows a progress dialog and
 * creates SftpLoginInBgThread with an inner LoginListener. The listener swaps the progress dialog
 * for yes/no or password prompts and passes each answer back through its continuation. On success
 * it appends a new Sftp stream source to the saved list and finishes with RESULT_OK. The ssh and
 * dialog fields are the state shared between the form and the callbacks.
 */
package sk.quabevan.photoframe.fsimpl.sftp

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView

import com.google.common.net.HostAndPort

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk15.listeners.onClick
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.closeQuietly
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.photoframe.util.android.rootCause
import sk.quabevan.photoframe.util.android.toDisplayableString
import sk.quabevan.photoframe.util.android.checkUIThread

class SftpLoginActivity: AppCompatActivity() {
    /**
     * Holds the login still in progress. It is cleared on success, on error or on a cancelled
     * password prompt, so onDestroy only closes a login that has not finished.
     */
    private var ssh: SftpLoginInBgThread? = null
    private lateinit var username: EditText
    private lateinit var hostPort: EditText

    /**
     * Only one dialog is tracked at a time, and each new dialog first dismisses the one stored
     * here.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        verticalLayout {
            // header row: icon plus title
            ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                padding = dip(8)

                imageView {
                    imageResource = R.drawable.ssh
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }.lparams(width = dip(64), height = dip(64)) {
                    setMargins(0, 0, dip(16), 0)
                }

                textView {
                    text = "SSH/SFTP"
                    textSize = 20f
                    textColor = Color.BLACK
                }.lparams(width = matchParent) { gravity = Gravity.CENTER_VERTICAL }
            }.lparams(width = matchParent, height = wrapContent)

            textView {
                // As ARGB this is black at about 60% alpha. The literal is outside Int range, so
                // Kotlin types it as a Long and it needs toInt.
                textColor = 0x99000000.toInt()
                text = "User name:"
                textSize = 16f
            }.lparams(width = matchParent, height = wrapContent)

            username = editText {
                singleLine = true
            }.lparams(width = matchParent, height = dip(48))

            textView {
                textColor = 0x99000000.toInt()
                text = "Host name, plus optional port:"
                textSize = 16f
            }.lparams(width = matchParent, height = wrapContent)

            hostPort = editText {
                singleLine = true
            }.lparams(width = matchParent, height = dip(48))

            button {
                text = "Connect"
                onClick { connect() }
            }.lparams(width = wrapContent, height = wrapContent) {
                gravity = Gravity.RIGHT
                setMargins(0, dip(8), 0, 0)
            }
        }
    }

    private fun connect() {
        try {
            val username = this.username.text.toString().trim()
            if (username.isBlank()) throw RuntimeException("Username is required")
            // A port is added only when none was typed: "server" becomes port 22 and "server:2222"
            // keeps 2222. Malformed text makes fromString throw, and that error is caught below.
            val hostPort = HostAndPort.fromString(this.hostPort.text.toString().trim()).withDefaultPort(22)
            // An empty field parses to a blank host, so it is rejected here before anything else
            // happens.
            if (hostPort.host.isBlank()) throw RuntimeException("Host name is required")
            showWaitDialog("Connecting to $username@$hostPort")
            ssh = SftpLoginInBgThread(hostPort.host, hostPort.port, username,
                    LoginListener(username, hostPort.toString()))
        } catch (ex: Throwable) {
            // Every check runs before showWaitDialog, so a rejected input only gets a toast with
            // its root cause message and never a stale progress dialog.
            log.info("Input validation failed", ex)
            App.toast(ex.rootCause.message ?: ex.toString())
        }
    }

    override fun onDestroy() {
        ssh?.closeQuietly()
        dismissDialog()
        super.onDestroy()
    }

    private fun dismissDialog() {
        checkUIThread()
        dialog?.dismiss()
        dialog = null
    }

    private fun showWaitDialog(message: String) {
        dismissDialog()
        dialog = ProgressDialog.show(this, null, message, true)
    }

    private inner class LoginListener(val username: String, val hostPort: String): SftpLoginInBgThread.Listener {
        /**
         * The saved source is named user@host:port. Its token keeps the base64 host key, and its
         * password may be null.
         */
        override fun onSuccess(sshPassword: String?, hostKeyBase64: String) {
            log.info("Sftp connect to $hostPort successful")
            dismissDialog()
            ssh = null

            val src = StreamSource.create("$username@$hostPort", StreamSource.Type.Sftp)
            src.username = username
            src.password = sshPassword
            src.token = hostKeyBase64
            src.url = hostPort

            // The current list is loaded before the new source is appended, so sources that were
            // already saved are kept.
            val sources = StreamSource.SList.load(this@SftpLoginActivity)
            sources.sources.add(src)
            sources.save(this@SftpLoginActivity)

            setResult(Activity.RESULT_OK)
            finish()
        }

        override fun onError(ex: Throwable) {
            ssh = null
            dismissDialog()
            DialogUtils(this@SftpLoginActivity).showErrorDialog("Failed to connect: ${ex.toDisplayableString()}")
            log.warn("Sftp connect failed", ex)
        }

        override fun promptYesNo(message: String, continuation: (Boolean) -> Unit) {
            dismissDialog()
            var successfullyCompleted = false
            // A yes/no dialog also fires its dismiss listener after Yes. The flag keeps the
            // continuation from being called a second time with false.
            val dlg = DialogUtils(this@SftpLoginActivity).showYesNoDialog(message) { _, _ ->
                successfullyCompleted = true
                continuation(true)
                showWaitDialog("Connecting")
            }
            dlg.setOnDismissListener {
                // Any close without Yes, such as No or Back, answers false. The wait dialog then
                // returns while the login decides what to do next.
                if (!successfullyCompleted) {
                    continuation(false)
                    showWaitDialog("Connecting")
                }
            }
        }

        override fun promptPassword(message: String, continuation: (String) -> Unit) {
            dismissDialog()
            var successfullyCompleted = false
            // The typed password is trimmed before it is handed back, so surrounding spaces are
            // never sent.
            val dlg = DialogUtils(this@SftpLoginActivity).showStringEditDialog(null, message, "") {
                successfullyCompleted = true
                continuation(it.trim())
                showWaitDialog("Connecting")
            }
            dlg.setOnDismissListener {
                // Cancelling closes the login and answers with an empty string. No wait dialog is
                // shown afterward, which leaves the user on the form to retry.
                if (!successfullyCompleted) {
                    ssh?.closeQuietly()
                    ssh = null
                    continuation("")
                }
            }
        }
    }

    companion object {
        @JvmStatic
        private val log: Logger = LoggerFactory.getLogger(SftpLoginActivity::class.java)
    }
}
