/*
 * Holds the app's single Drive client, authorized read-only through an OAuth2 account credential
 * whose account name is restored from the saved preference at start-up. Linking is judged only by
 * whether that credential has an account name. unlink clears both the preference and the
 * credential and must run on the UI thread.
 */
package sk.quabevan.photoframe.fsimpl.google

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.android.checkUIThread

object GoogleDriveManager {
    private val httpTransport = AndroidHttp.newCompatibleTransport()
    private val jsonFactory: GsonFactory = GsonFactory.getDefaultInstance()
    /**
     * The same credential object is handed to the Drive builder below, so changing its account
     * name changes which account later requests use.
     */
    val credential = GoogleAccountCredential.usingOAuth2(App.get(), setOf(DriveScopes.DRIVE_READONLY))
    val drive:Drive

    init {
        credential.selectedAccountName = GoogleAuth.settings.getString(GoogleAuth.PREF_ACCOUNT_NAME, null)

        drive = Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName("PhotoCloud Frame Slideshow")
                .build()
    }


    fun isLinked() = credential.selectedAccountName != null
    fun unlink() {
        checkUIThread() // non atomic
        GoogleAuth.settings.edit().remove(GoogleAuth.PREF_ACCOUNT_NAME).apply()
        credential.selectedAccountName = null
    }
}
