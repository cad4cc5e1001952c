/*
 * Collects an OwnCloud URL and credentials, checks the URL's form, and builds an OwnCloud
 * StreamSource from them. It then tries to list the server root in the background under a progress
 * dialog. On success, the source is appended to the saved source list and the activity finishes
 * with RESULT_OK. On failure, an error dialog is shown, except for certificate errors that
 * OwncloudFileSystem offers to import.
 */
package sk.quabevan.photoframe.fsimpl.owncloud

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.owncloud.android.lib.common.network.CertificateCombinedException

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

import org.jetbrains.anko.setContentView
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.fsimpl.owncloud.OwncloudFileSystem.Companion.isOfferedForImport
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.asyncWithDialog
import sk.quabevan.photoframe.util.android.ui

class AddOwncloudActivity : AppCompatActivity() {
    companion object {
        @JvmField
        internal val log: Logger = LoggerFactory.getLogger(AddOwncloudActivity::class.java)

        private fun isCertificateError(error: Throwable): Boolean {
            // Only an IOException whose direct cause is CertificateCombinedException counts; a
            // deeper wrap is treated as an ordinary failure. Of those, only the ones that
            // OwncloudFileSystem offers to import count: an expired or not yet valid certificate
            // is reported as a failure.
            if (error !is IOException) return false
            // A cause of any other type, or no cause at all, yields false.
            val cause = error.cause as? CertificateCombinedException ?: return false
            return cause.isOfferedForImport
        }
    }

    private val ui = AddOwncloudUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)

        ui.connect.setOnClickListener {
            val url = ui.url.text.toString().trim()
            if (url.isBlank()) {
                DialogUtils(this).showErrorDialog("URL cannot be empty")
                return@setOnClickListener
            }
            if (!url.lowercase(Locale.ROOT).startsWith("http://") && !url.lowercase(Locale.ROOT).startsWith("https://")) {
                DialogUtils(this).showErrorDialog("The URL must start either with http:// or https://")
                return@setOnClickListener
            }
            try {
                // The URL object is discarded; the constructor is only used for the
                // MalformedURLException it throws.
                URL(url) // validate URL format
            } catch (e: MalformedURLException) {
                log.info("Failed to parse URL $url", e)
                DialogUtils(this).showErrorDialog("Not a valid URL: $e")
                return@setOnClickListener
            }

            val source = StreamSource.create(url, type = StreamSource.Type.OwnCloud)
            if (source.title.startsWith("http://")) source.title = source.title.substring(7)
            else if (source.title.startsWith("https://")) source.title = source.title.substring(
                8
            )
            // removeSuffix drops at most one trailing slash, so ".../dav/" becomes ".../dav".
            source.url = url.removeSuffix("/")
            source.username = ui.username.text.toString().trim()
            // The password is trimmed like the other fields, so leading or trailing spaces are not
            // kept.
            source.password = ui.password.text.toString().trim()

            try {
                source.validate()
            } catch (e: Exception) {
                log.info("Failed to validate", e)
                // The exception's message is shown when present, otherwise its toString.
                DialogUtils(this).showErrorDialog(e.message ?: e.toString())
                return@setOnClickListener
            }

            testConnection(source)
        }
    }

    private fun testConnection(source: StreamSource) {
        val system = source.newFileSystem(this, true, false)
        // The listing runs off the UI thread while the dialog is displayed.
        asyncWithDialog("Connecting to the OwnCloud server, please wait") {
            var error: Throwable? = null
            try {
                // Test both non-certificate and certificate based urls. For the latter it would throw
                // CertificateCombinedException.
                system.list(null) {}
            } catch (e: Throwable) {
                // Any Throwable is captured instead of propagating, so the result callback always
                // runs.
                log.error("Failed to connect to the OwnCloud", e)
                error = e
            }
            // The result is handed back on the UI thread, where the dialog and finish calls
            // belong.
            ui { onTestConnectionResult(error, source) }
        }
    }

    internal fun onTestConnectionResult(error: Throwable?, source: StreamSource) {
        if (error == null) {
            // The source is saved by loading the whole stored list, appending to it, and writing
            // it back.
            val sources = StreamSource.SList.load(this)
            sources.sources.add(source)
            sources.save(this)
            setResult(Activity.RESULT_OK)
            finish()
            return
        }

        // Certificate errors offered for import are not reported here.
        if (!isCertificateError(error)) {
            // source.url was set in the click handler before testConnection, so it is non-null
            // here. authority gives host plus port when a port is present.
            val urlhost = URL(source.url!!).authority
            DialogUtils(this).showErrorDialog("Failed to connect. Please make sure that the server is " +
                    "running, is accessible from your phone and your OwnCloud config.php's " +
                    "trusted_domains list contains '$urlhost'.\n" +
                    "\nError: $error")
        }
    }
}
