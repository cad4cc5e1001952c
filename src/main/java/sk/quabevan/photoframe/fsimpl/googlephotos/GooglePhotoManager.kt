/*
 * Holds one credential for the whole process, for read-only access to the Photos library, and
 * builds HTTP request factories that use it. The account name is read from GoogleAuth2's
 * preferences when the object is first used, set by GoogleAuth2 after the account picker, and
 * cleared by unlink. isLinked shows only that a name is set, not that access was granted.
 */
package sk.quabevan.photoframe.fsimpl.googlephotos

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpRequestFactory
import com.google.api.client.http.HttpTransport

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.android.checkUIThread

object GooglePhotoManager {

	private val clientId: String = "YOUR_CLIENT_ID.apps.googleusercontent.com"
	private val credentialsJson: String =
			"{\"installed\":{\"client_id\":\"YOUR_CLIENT_ID.apps.googleusercontent.com\",\"project_id\":\"YOUR_PROJECT_ID\",\"auth_uri\":\"https://accounts.google.com/o/oauth2/auth\",\"token_uri\":\"https://oauth2.googleapis.com/token\",\"auth_provider_x509_cert_url\":\"https://www.googleapis.com/oauth2/v1/certs\",\"redirect_uris\":[\"urn:ietf:wg:oauth:2.0:oob\",\"oob\",\"http://localhost\"]}}"

	private val httpTransport: HttpTransport = AndroidHttp.newCompatibleTransport()
	val credential: GoogleAccountCredential = GoogleAccountCredential.usingOAuth2(App.get(), setOf("https://www.googleapis.com/auth/photoslibrary.readonly")).apply {
		selectedAccountName = GoogleAuth2.settings.getString(GoogleAuth2.PREF_ACCOUNT_NAME, null)
	}

	val isLinked: Boolean get() = credential.selectedAccountName != null


	fun newRequestFactory(): HttpRequestFactory = httpTransport.createRequestFactory(credential)


	/**
	 * Both the preferences entry and the name in memory are cleared, so the account is not
	 * restored at the next start.
	 */
	fun unlink() {
		checkUIThread()
		GoogleAuth2.settings.edit().remove(GoogleAuth2.PREF_ACCOUNT_NAME).apply()
		credential.selectedAccountName = null
	}
}
