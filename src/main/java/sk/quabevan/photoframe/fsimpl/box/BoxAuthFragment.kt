/*
 * Connects the app to a Box account and turns that account into a stream source. The companion
 * sets the Box client configuration when it is first used, and isLinked checks whether a
 * last-authenticated user is stored. startAuthentication either goes straight to finishAuth when a
 * user is already stored, or opens a BoxSession whose listener calls finishAuth on the UI thread
 * once authentication is created. finishAuth then fetches the current user in a background task
 * behind a progress dialog and completes the AbstractAuthFragment flow with a Box source named
 * after that user.
 */
package sk.quabevan.photoframe.fsimpl.box

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.box.androidsdk.content.BoxApiUser
import com.box.androidsdk.content.BoxConfig
import com.box.androidsdk.content.auth.BoxAuthentication
import com.box.androidsdk.content.models.BoxSession
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.fsimpl.AbstractAuthFragment
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.asyncWithDialog
import sk.quabevan.photoframe.util.android.ui

class BoxAuthFragment : AbstractAuthFragment() {
    companion object {
        init {
            BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID"
            BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET"
            BoxConfig.REDIRECT_URL = "https://photoframe.box.oauth"
        }

        private val log = LoggerFactory.getLogger(BoxAuthFragment::class.java)

        fun isLinked(ctx: Context) =
                // todo: check user status on server?
                BoxAuthentication.getInstance().getLastAuthenticatedUserId(ctx) != null

        fun startAuthentication(activity: MainActivity) =
                AbstractAuthFragment.startAuthentication(activity, BoxAuthFragment::class.java)
    }

    /**
     * Recognizes the OAuth redirect by its https scheme and by the same host that the companion
     * sets as the redirect URL.
     */
    override fun isThisAuth(intent: Intent) =
            intent.scheme == "https" && intent.data?.host == "photoframe.box.oauth"

    /**
     * Nothing to do here, because completion is driven by the session's auth listener and not by
     * the redirect URI.
     */
    override fun onAuthDone(uri: Uri) = Unit

    override fun startAuthentication() {
        // An existing link still goes through finishAuth, so a source is created for the stored
        // user without logging in again.
        if (isLinked(activity!!)) {
            log.error("Already linked!")
            longToast("Already linked to Box")
            finishAuth()
        } else {
            val session = BoxSession(getActivity())
            session.setSessionAuthListener(object : BoxAuthentication.AuthListener {
                override fun onAuthCreated(info: BoxAuthentication.BoxAuthenticationInfo?) {
                    ui {
                        finishAuth()
                    }
                }

                override fun onAuthFailure(info: BoxAuthentication.BoxAuthenticationInfo?, ex: Exception?) {
                    log.error("onAuthFailed: " + info, ex)
                    ui {
                        longToast("Authentication failed: $ex")
                    }
                }

                override fun onRefreshed(info: BoxAuthentication.BoxAuthenticationInfo?) = Unit
                override fun onLoggedOut(info: BoxAuthentication.BoxAuthenticationInfo?, ex: Exception?) = Unit
            })
            session.authenticate(getActivity())
        }
    }

    private fun finishAuth() {
        val session = BoxSession(getActivity())
        activity!!.asyncWithDialog("Retrieving user info, please wait") {
            val user = BoxApiUser(session).getCurrentUserInfoRequest().send()
            ui {
                // Skips completion if the flow has already finished, so a repeated callback cannot
                // add a second source.
                if (!isFinishedAuth()) {
                    finishAuth(StreamSource.create("Box: " + user.name, StreamSource.Type.Box))
                }
            }
        }
    }
}
