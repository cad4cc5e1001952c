/*
 * Runs the Google Drive sign-in flow from a fragment with no view of its own, then registers Drive
 * as a photo stream source. Work starts from the companion's startAuthentication, which either
 * adds the fragment flagged to begin on its next onResume or restarts the flow on the fragment
 * already attached. The flow checks Google Play Services, makes sure an account is selected, then
 * tests the connection on a background thread. Steps that need the user launch an activity, and
 * onActivityResult routes its request code back into the matching step. The selected account is
 * held on GoogleDriveManager.credential and also saved under PREF_ACCOUNT_NAME in settings.
 */
package sk.quabevan.photoframe.fsimpl.google

import android.accounts.AccountManager
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.app.Fragment

import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException

import kotlin.concurrent.thread

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.checkUIThread
import sk.quabevan.photoframe.util.android.getDeviceName
import sk.quabevan.photoframe.util.android.ui

/**
 * The companion passes true so the flow waits until onResume, when the fragment is attached to its
 * activity.
 */
class GoogleAuth(private var startAuthOnActivityCreate: Boolean = false) : Fragment() {
    companion object {
        private val log = LoggerFactory.getLogger(GoogleAuth::class.java)

        /**
         * These codes tell onActivityResult which launched activity is answering, so they must
         * differ from each other.
         */
        private val REQUEST_ACCOUNT_PICKER = 2
        private val REQUEST_AUTHORIZATION = 1
        private val REQUEST_GOOGLE_PLAY_SERVICES = 0

        val PREF_ACCOUNT_NAME = "accountName"

        val settings: SharedPreferences
            get() {
                return App.get().getSharedPreferences("GOOGLE_DRIVE", Context.MODE_PRIVATE)
            }

        fun startAuthentication(activity: MainActivity) {
            // The tag lets a later call find the fragment added by an earlier one instead of
            // adding a second one.
            val auth = activity.supportFragmentManager.findFragmentByTag("google-auth-fragment") as GoogleAuth?
            if (auth == null) {
                // we don't have auth fragment, so start authentication process in it
                GoogleAuth(true).also {
                    // commitAllowingStateLoss lets the add go through even after the activity has
                    // saved its state; in that case the fragment is not restored with the
                    // activity.
                    activity.supportFragmentManager.beginTransaction()
                            .add(it, "google-auth-fragment")
                            .commitAllowingStateLoss()
                }
            } else {
                // we have auth fragment already, just trigger authentication
                auth.startAuthentication()
            }
        }
    }

    private fun showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode: Int) {
        ui {
            val dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                    activity as Activity, REQUEST_GOOGLE_PLAY_SERVICES)
            dialog.show()
        }
    }

    override fun onResume() {
        super.onResume()

        if (startAuthOnActivityCreate) {
            // Clearing the flag first means later resumes, such as coming back from the account
            // picker, do not restart the flow.
            startAuthOnActivityCreate = false
            startAuthentication()
        }
    }

    private fun startAuthentication() {
        if (checkGooglePlayServicesAvailable()) {
            haveGooglePlayServices()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If Play Services was fixed, the flow continues. Otherwise the check runs again, and it
        // shows the dialog again while the error is still recoverable.
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            if (resultCode == Activity.RESULT_OK) {
                haveGooglePlayServices()
            } else {
                checkGooglePlayServicesAvailable()
            }
        } else if (requestCode == REQUEST_AUTHORIZATION) {
            if (resultCode == Activity.RESULT_OK) {
                tryConnect()
            } else {
                // A refused authorization sends the user back to the account picker so that
                // another account can be chosen.
                chooseAccount()
            }
        } else if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK) {
            val accountName = data?.extras?.getString(AccountManager.KEY_ACCOUNT_NAME)
            if (accountName != null) {
                GoogleDriveManager.credential.selectedAccountName = accountName
                // Persisted so that the choice outlives the process.
                settings.edit().putString(PREF_ACCOUNT_NAME, accountName).apply()
                tryConnect()
            } else {
                App.toast("Account picker provided no account")
            }
        }
    }

    private fun checkGooglePlayServicesAvailable(): Boolean {
        val connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        // A recoverable status shows the dialog and stops the flow, whose result comes back as
        // REQUEST_GOOGLE_PLAY_SERVICES. Any other status, success included, returns true.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode)
            return false
        }
        return true
    }

    private fun haveGooglePlayServices() {
        // check if there is already a account selected
        if (GoogleDriveManager.credential.selectedAccountName == null) {
            // ask user to choose account
            chooseAccount()
        } else {
            // try connect to Google Drive
            tryConnect()
        }
    }

    /**
     * Called once the connection works; registers Google Drive as a stream source unless it is there already.
     */
    private fun addGoogleDriveStreamSource() {
        checkUIThread()

        StreamSource.SList.load(activity!!).also {
            // This check keeps repeated sign-ins from adding a second Drive source.
            if (!it.hasGoogleDrive()) {
                it.sources.add(StreamSource.googleDrive(GoogleDriveManager.credential.selectedAccountName))
                it.save(activity!!)
                (activity!! as MainActivity).updateStreamList()
            }
        }
    }

    /**
     * Starts an activity in Google Play Services so the user can pick an account.
     */
    private fun chooseAccount() {
        startActivityForResult(GoogleDriveManager.credential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER)
    }

    private fun tryConnect() {
        val dialog = ProgressDialog.show(activity, null, "Connecting to Google Drive, please wait", true)
        val system = GoogleDriveFileSystem(GoogleDriveManager.drive, false)

        thread(start = true) {
            var error: Throwable? = null
            try {
                // The listing is run only to see whether it throws. The callback ignores every
                // item, and any Throwable counts as a failed connection.
                system.list(null) {}
            } catch (t: Throwable) {
                log.error("Failed to connect to Google Drive on ${getDeviceName()}", t)
                error = t
            }
            // The dialog is dismissed and the result handled back on the UI thread, which
            // addGoogleDriveStreamSource requires. A fragment that has left its activity meanwhile
            // (the screen turned, the activity finished) has no screen for either, so the result
            // is dropped.
            ui {
                if (!isAdded) return@ui
                dialog.dismiss()
                onTestConnectionResult(error)
            }
        }
    }

    internal fun onTestConnectionResult(e: Throwable?) {
        if (e == null) {
            addGoogleDriveStreamSource()
        } else if (e is UserRecoverableAuthIOException) {
            // The exception carries an intent that asks the user to grant access. A successful
            // result comes back as REQUEST_AUTHORIZATION and reconnects.
            startActivityForResult(e.intent, REQUEST_AUTHORIZATION)
        } else {
            // Every other error ends the flow in an error dialog, with no retry.
            DialogUtils(activity!!).showErrorDialog("Unfortunately, Google Drive is not supported on your ${getDeviceName()}: $e")
        }
    }
}
