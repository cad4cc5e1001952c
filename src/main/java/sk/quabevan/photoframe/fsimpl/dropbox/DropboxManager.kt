/*
 * Keeps the Dropbox OAuth2 access token in the private "dropbox_settings" preferences and builds a
 * single DbxClientV2 from it on demand. finishAuthentication stores the token returned by the Auth
 * flow, and client lazily creates the client from it. unlink clears the token, drops the cached
 * client and revokes the token on a background thread. Token access, client creation, unlinking
 * and the singleton lookup all call checkUIThread.
 */
package sk.quabevan.photoframe.fsimpl.dropbox

import android.app.Application
import android.content.Context

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.v2.DbxClientV2

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.android.checkUIThread

class DropboxManager private constructor(private val context: Application) {

    /**
     * Read from or written to preferences on every access, with no copy held in memory; apply()
     * saves the new value asynchronously.
     */
    private var token: String?
        get() {
            checkUIThread()
            return context
                    .getSharedPreferences("dropbox_settings", Context.MODE_PRIVATE)
                    .getString("token", null)
        }
        set(value) {
            checkUIThread()
            context
                    .getSharedPreferences("dropbox_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putString("token", value)
                    .apply()
        }

    /**
     * Only this getter is synchronized; the other members rely on being confined to the UI thread.
     */
    @get:Synchronized
    val isLinked: Boolean
        get() = token != null

    private var dropbox: DbxClientV2? = null

    val client: DbxClientV2
        get() {
            checkUIThread()
            // The client is cached and reused until unlink resets it; building it with no stored
            // token throws IllegalStateException.
            if (dropbox == null) {
                val token = token
                checkNotNull(token) { "Invalid state: token is null" }
                dropbox = DbxClientV2(DbxRequestConfig.newBuilder("PhotoFrame")
                    .withHttpRequestor(OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build(), token)
            }
            return dropbox!!
        }

    fun unlink() {
        checkUIThread()
        token?.let {
            // The client is fetched before the token is cleared, because building it needs the
            // token. Revocation then uses the captured client on a separate thread, and any
            // failure there is only logged.
            val client = this.client
            token = null
            onAccountUnlinked()
            object : Thread() {
                override fun run() {
                    try {
                        client.auth().tokenRevoke()
                    } catch (t: Throwable) {
                        log.error("Failed to revoke token", t)
                    }

                }
            }.start()
        }
        // The cached client is reset even when no token was stored.
        dropbox = null
    }

    private fun onAccountLinked() {
        App.toast("Dropbox account has been linked successfully")
    }

    private fun onAccountUnlinked() {
        App.toast("Dropbox account has been unlinked")
    }

    internal fun finishAuthentication() {
        checkUIThread()
        val accessToken = Auth.getOAuth2Token()
        checkNotNull(accessToken) { "Invalid state: token is null" }
        token = accessToken
        onAccountLinked()
    }

    companion object {

        private val log = LoggerFactory.getLogger(DropboxManager::class.java)

        /**
         * Created on first access, with the App instance as its context.
         */
        private val instance: DropboxManager by lazy {
            checkUIThread()
            DropboxManager(App.get())
        }

        fun get(): DropboxManager {
            checkUIThread()
            return instance
        }
    }
}
