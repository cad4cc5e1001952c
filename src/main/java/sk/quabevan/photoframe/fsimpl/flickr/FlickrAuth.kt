/*
 * Links a Flickr account with OAuth 1.0a in two steps, with the browser in between.
 * startAuthentication gets a request token off the UI thread, saves its secret in the "FLICKR"
 * preferences and opens the authorization page. The redirect comes back as an intent that
 * isThisAuth recognizes, and onAuthDone then exchanges the token, the saved secret and the
 * verifier for an access token. It stores that token with the user id, drops the request secret
 * and finishes with a new Flickr stream source. Later, getAuthenticated puts the stored token into
 * the request context before returning a client.
 */
package sk.quabevan.photoframe.fsimpl.flickr

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.googlecode.flickrjandroid.Flickr
import com.googlecode.flickrjandroid.REST
import com.googlecode.flickrjandroid.RequestContext
import com.googlecode.flickrjandroid.auth.Permission
import com.googlecode.flickrjandroid.oauth.OAuth
import com.googlecode.flickrjandroid.oauth.OAuthToken
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.fsimpl.AbstractAuthFragment
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.asyncWithDialog
import sk.quabevan.photoframe.util.android.ui

/**
 * Links a Flickr account with OAuth 1.0a: the user authorizes the app in the browser, which comes
 * back to MainActivity with [CALLBACK_URL]`?oauth_token=…&oauth_verifier=…`. The access token is
 * kept in the "FLICKR" preferences.
 */
class FlickrAuth : AbstractAuthFragment() {
    /**
     * Both the scheme and the host must match, so other https intents are not taken for the Flickr
     * redirect.
     */
    override fun isThisAuth(intent: Intent) =
            intent.scheme == "https" && intent.data?.host == CALLBACK_HOST

    override fun startAuthentication() {
        // The network calls run inside asyncWithDialog's block, and starting the browser is handed
        // back to ui.
        activity!!.asyncWithDialog("Contacting Flickr, please wait") {
            val oauth = newFlickr().oAuthInterface
            val requestToken = oauth.getRequestToken(CALLBACK_URL)
            // The request token's secret is needed again to exchange it for the access token.
            settings.edit().putString(PREF_REQUEST_TOKEN_SECRET, requestToken.oauthTokenSecret).apply()
            val url = oauth.buildAuthenticationUrl(Permission.READ, requestToken)
            ui { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))) }
        }
    }

    override fun onAuthDone(data: Uri) {
        val token = data.getQueryParameter("oauth_token")
        val verifier = data.getQueryParameter("oauth_verifier")
        // If either parameter is missing, the flow stops with a toast and nothing is stored, so
        // the request secret stays in the preferences.
        if (token == null || verifier == null) {
            longToast("Flickr did not authorize the access")
            return
        }
        activity!!.asyncWithDialog("Finishing Flickr authentication, please wait") {
            // The request secret saved by startAuthentication is needed here; the returned object
            // carries both the access token and the user.
            val oauth = newFlickr().oAuthInterface.getAccessToken(token, settings.getString(PREF_REQUEST_TOKEN_SECRET, null), verifier)
            settings.edit()
                    .putString(PREF_TOKEN, oauth.token.oauthToken)
                    .putString(PREF_TOKEN_SECRET, oauth.token.oauthTokenSecret)
                    .putString(PREF_USER_ID, oauth.user.id)
                    .remove(PREF_REQUEST_TOKEN_SECRET)
                    .apply()
            ui {
                if (!isFinishedAuth()) {
                    // The new source is named after the Flickr user name.
                    finishAuth(StreamSource.create("Flickr: " + oauth.user.username, StreamSource.Type.Flickr))
                }
            }
        }
    }

    companion object {
        private const val API_KEY = "YOUR_FLICKR_API_KEY"
        private const val API_SECRET = "YOUR_FLICKR_API_SECRET"
        private const val CALLBACK_HOST = "photoframe.flickr.oauth"
        private const val CALLBACK_URL = "https://$CALLBACK_HOST"
        private const val PREF_REQUEST_TOKEN_SECRET = "requestTokenSecret"
        private const val PREF_TOKEN = "token"
        private const val PREF_TOKEN_SECRET = "tokenSecret"
        private const val PREF_USER_ID = "userId"

        /**
         * The getter fetches the preferences on each access. All keys live in this one file, so
         * unlink's clear removes the token, the secret, the user id and any pending request
         * secret.
         */
        private val settings: SharedPreferences
            get() = App.get().getSharedPreferences("FLICKR", Context.MODE_PRIVATE)

        private fun newFlickr() = Flickr(API_KEY, API_SECRET, REST())

        fun startAuthentication(activity: MainActivity) =
                AbstractAuthFragment.startAuthentication(activity, FlickrAuth::class.java)

        /**
         * Only an access token makes the account linked; a pending request secret alone does not.
         */
        fun isLinked(): Boolean = settings.getString(PREF_TOKEN, null) != null

        fun unlink() = settings.edit().clear().apply()

        /** The linked account's id. */
        val userId: String
            get() = settings.getString(PREF_USER_ID, null) ?: throw IllegalStateException("Flickr is not linked")

        /** A client whose calls made from this thread are signed with the linked account's access token. */
        fun getAuthenticated(): Flickr {
            val token = settings.getString(PREF_TOKEN, null) ?: throw IllegalStateException("Flickr is not linked")
            // The token is set on the request context and not on the client, so this call must
            // come before the client is used.
            RequestContext.getRequestContext().oAuth = OAuth().apply {
                this.token = OAuthToken(token, settings.getString(PREF_TOKEN_SECRET, null))
            }
            return newFlickr()
        }
    }
}
