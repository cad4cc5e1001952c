/*
 * Links a Dropbox account from a headless fragment hosted by MainActivity and records it as a new
 * stream source. The companion entry point either adds the fragment, which then starts
 * authorization on its first resume, or reuses the existing fragment and starts authorization
 * right away. Launching the authorization activity sets a flag, which survives fragment recreation
 * through the saved state. When the fragment resumes with that flag set, it reads the returned
 * token, finishes authentication and, off the UI thread, builds a Dropbox stream source. It then
 * appends that source to the saved list and refreshes the activity's stream list.
 */
package sk.quabevan.photoframe.fsimpl.dropbox

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.dropbox.core.android.Auth
import com.dropbox.core.android.AuthActivity
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.asyncWithDialog

/**
 * Dropbox auth fragment.
 */
class DropboxAuth(private var startAuthOnActivityCreate: Boolean = false) : Fragment() {

    /**
     * True from a successful launch of the authorization activity until the next resume handles
     * its result; tells onResume that the user is returning from Dropbox.
     */
    private var dropboxAuthenticating = false

    /**
     * Starts the OAuth 2 authorization process, handled by [DropboxAuthActivity].
     *  @param desiredUid must not be present in [alreadyAuthedUids].
     */
    fun startOAuth2Authentication(context: Context, appKey: String, desiredUid: String?, alreadyAuthedUids: Array<String>?, sessionId: String?) {

        // If this check fails, the method returns without launching anything and without throwing,
        // so the caller still treats the launch as successful.
        if (!AuthActivity.checkAppBeforeAuth(context, appKey, true)) {
            return
        }

        // A null desiredUid passes this check, because the array holds only non-null strings.
        if (alreadyAuthedUids != null && alreadyAuthedUids.toList().contains(desiredUid)) {
            throw IllegalArgumentException("desiredUid cannot be present in alreadyAuthedUids")
        }

        val intent = AuthActivity.makeIntent(context, appKey, desiredUid, alreadyAuthedUids, sessionId, "www.dropbox.com", "1")
        // The intent is built for the library's activity but retargeted to DropboxAuthActivity.
        intent.component = ComponentName(context, DropboxAuthActivity::class.java)

        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    fun startOAuth2Authentication(context: Context, appKey: String) {
        startOAuth2Authentication(context, appKey, null, null, null)
    }

    private fun startAuthentication() {
        try {
            startOAuth2Authentication(activity!!, APP_KEY)
            // The flag is set only after the launch call returns, so a thrown launch leaves it
            // false and no result is awaited.
            dropboxAuthenticating = true
        } catch (e: Throwable) {
            log.error("Failed to initiate Dropbox Link", e)
            DialogUtils(activity!!)
                    .showErrorDialog("Failed to initiate Dropbox link: $e")
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is saved so that a fragment recreated while the user is in the Dropbox flow
        // still processes the token when it resumes.
        outState.putBoolean(STATE_DROPBOX_AUTHENTICATING, dropboxAuthenticating)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            dropboxAuthenticating = savedInstanceState.getBoolean(STATE_DROPBOX_AUTHENTICATING)
        }
    }

    override fun onResume() {
        super.onResume()
        // A pending result takes precedence, and an automatic start happens only on a resume with
        // nothing pending.
        if (dropboxAuthenticating) {
            val token = Auth.getOAuth2Token()
            log.info("Dropbox: dropboxAuthenticating=$dropboxAuthenticating hasToken=${token != null}")
            if (token != null) {
                try {
                    DropboxManager.get().finishAuthentication()
                    log.info("Dropbox account linked successfully")
                    addDropboxStreamSource()
                } catch (e: IllegalStateException) {
                    log.error("Error authenticating", e)
                    DialogUtils(activity!!)
                            .showErrorDialog("Failed to authenticate at Dropbox: $e")
                }
            } else {
                App.snackbar(this, "Authentication canceled or other failure authenticating to Dropbox")
            }
            // The flag is cleared on success, failure and cancel alike, so later resumes do not
            // reprocess the same result.
            dropboxAuthenticating = false
        } else if (startAuthOnActivityCreate) {
            // The flag is cleared before starting, so the automatic start runs at most once per
            // fragment instance.
            startAuthOnActivityCreate = false
            startAuthentication()
        }
    }

    private fun addDropboxStreamSource() {
        val client = DropboxManager.get().client
        activity!!.asyncWithDialog("Retrieving Dropbox info, please wait") {

            // If fetching the account info fails, a Dropbox source is still added, created with
            // null in place of the client data.
            val dropboxStream = try {
                StreamSource.dropbox(client)
            } catch (e: Throwable) {
                log.error("Failed to retrieve Dropbox info", e)
                StreamSource.create(null, StreamSource.Type.Dropbox)
            }

            // The source list is loaded, appended to and saved within one UI-thread block.
            App.ui {
                val sourceList = StreamSource.SList.load(activity!!)
                sourceList.sources.add(dropboxStream)
                sourceList.save(activity!!)
                updateStreamList()
            }

        }

    }

    internal fun updateStreamList() {
        (activity as MainActivity).updateStreamList()
    }

    companion object {

        private val log = LoggerFactory.getLogger(DropboxAuth::class.java)

        private const val APP_KEY = "YOUR_DROPBOX_APP_KEY"

        private const val STATE_DROPBOX_AUTHENTICATING = "photoframe:dropboxAuthenticating"

        /**
         * The tag lets repeated calls reuse one fragment; a new fragment starts authorization from
         * its own onResume once attached.
         */
        fun startAuthentication(activity: MainActivity) {
            val auth = activity.supportFragmentManager.findFragmentByTag("dropbox-auth-fragment") as DropboxAuth?
            if (auth == null) {
                activity.supportFragmentManager
                        .beginTransaction()
                        .add(DropboxAuth(true), "dropbox-auth-fragment")
                        .commitAllowingStateLoss()
            } else {
                auth.startAuthentication()
            }
        }
    }
}
