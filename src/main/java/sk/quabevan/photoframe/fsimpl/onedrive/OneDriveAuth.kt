/*
 * Signs in to OneDrive through the SDK's Microsoft-account authenticator and keeps the resulting
 * client in one volatile field of the companion object. On success, on the UI thread,
 * startAuthentication stores the client, appends a OneDrive source to the saved stream list, saves
 * the list and refreshes the activity. On failure it logs the error and shows an error dialog.
 * isLinked, unlink and getClient only read or clear that field, so the link lasts as long as the
 * process keeps the field set.
 */
package sk.quabevan.photoframe.fsimpl.onedrive

import com.onedrive.sdk.authentication.MSAAuthenticator
import com.onedrive.sdk.concurrency.ICallback
import com.onedrive.sdk.core.ClientException
import com.onedrive.sdk.core.DefaultClientConfig
import com.onedrive.sdk.extensions.IOneDriveClient
import com.onedrive.sdk.extensions.OneDriveClient
import java.io.IOException
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.ui

/**
 * Signs in to OneDrive with a Microsoft account through the OneDrive SDK, and adds the OneDrive
 * stream once signed in. The signed-in client serves every OneDrive stream until [unlink].
 */
class OneDriveAuth(private val activity: MainActivity) {
    fun startAuthentication() {
        OneDriveClient.Builder()
                .fromConfig(DefaultClientConfig.createWithAuthenticator(authenticator))
                .loginAndBuildClient(activity, object : ICallback<IOneDriveClient> {
                    // Both callbacks switch to ui before they touch the activity or the stream
                    // list.
                    override fun success(result: IOneDriveClient) = ui {
                        client = result
                        val list = StreamSource.SList.load(activity)
                        // The source is created with a null name.
                        list.sources.add(StreamSource.create(null, StreamSource.Type.OneDrive))
                        list.save(activity)
                        activity.updateStreamList()
                    }

                    override fun failure(ex: ClientException) = ui {
                        log.error("Failed to sign in to OneDrive", ex)
                        DialogUtils(activity).showErrorDialog("Failed to sign in to OneDrive: ${ex.message}")
                    }
                })
    }

    companion object {
        private val log = LoggerFactory.getLogger(OneDriveAuth::class.java)

        private val authenticator = object : MSAAuthenticator() {
            override fun getClientId() = "YOUR_ONEDRIVE_CLIENT_ID"
            override fun getScopes() = arrayOf("onedrive.readonly", "wl.offline_access")
        }

        /**
         * Volatile makes a client stored on the UI thread visible to other threads that call
         * getClient.
         */
        @Volatile
        private var client: IOneDriveClient? = null

        fun isLinked(): Boolean = client != null

        fun unlink() {
            client = null
        }

        /** The signed-in client; fails when nobody is signed in. */
        fun getClient(): IOneDriveClient = client ?: throw IOException("Not signed in to OneDrive")
    }
}
