/*
 * Links a Google account for Google Photos from a fragment with no view. It checks Play Services,
 * asks for an account if none is stored, and then test-lists the root of a GooglePhotosFileSystem
 * on a background thread. Each outside step (the Play Services error dialog, the account picker,
 * the consent screen) comes back through onActivityResult with a request code, which resumes the
 * chain at the matching step. A successful listing adds a Google Photos stream source once, and
 * the chosen account name is saved in the preferences GooglePhotoManager reads its credential
 * from.
 */
package sk.quabevan.photoframe.fsimpl.googlephotos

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
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.checkUIThread
import sk.quabevan.photoframe.util.android.getDeviceName
import sk.quabevan.photoframe.util.android.ui

class GoogleAuth2(
	private var startAuthOnActivityCreate: Boolean = false
) : Fragment() {

	/**
	 * The flag is cleared before starting, so a later resume, such as returning from the account
	 * picker, does not restart the flow; starting here means the fragment is already added when it
	 * launches activities.
	 */
	override fun onResume() {
		super.onResume()

		if (startAuthOnActivityCreate) {
			startAuthOnActivityCreate = false
			startAuthentication()
		}
	}

	private fun startAuthentication() {
		if (checkGooglePlayServicesAvailable()) {
			haveGooglePlayServices()
		}
	}

	/**
	 * If the user cancels the consent screen, the account picker opens again so another account
	 * can be chosen. If the user cancels the picker, the flow ends with no message.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
			if (resultCode == Activity.RESULT_OK) {
				haveGooglePlayServices()
			} else {
				// Checking again reopens the error dialog while the problem can still be fixed by
				// the user.
				checkGooglePlayServicesAvailable()
			}
		} else if (requestCode == REQUEST_AUTHORIZATION) {
			if (resultCode == Activity.RESULT_OK) {
				tryConnect()
			} else {
				chooseAccount()
			}
		} else if (requestCode == REQUEST_ACCOUNT_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				val accountName = data?.extras?.getString(AccountManager.KEY_ACCOUNT_NAME)
				if (accountName != null) {
					GooglePhotoManager.credential.selectedAccountName = accountName
					settings.edit().putString(PREF_ACCOUNT_NAME, accountName).apply()

					tryConnect()
				} else {
					App.toast("Account picker provided no account")
				}
			}
		}
	}

	/**
	 * Returns true also for errors the user cannot fix, so the flow goes on and the failure shows
	 * up later in the test connection.
	 */
	private fun checkGooglePlayServicesAvailable(): Boolean {
		val connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode)
			return false
		}
		return true
	}

	private fun showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode: Int) {
		ui {
			GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES)
					.show()
		}
	}

	private fun haveGooglePlayServices() {
		if (GooglePhotoManager.credential.selectedAccountName == null) {
			chooseAccount()
		} else {
			tryConnect()
		}
	}

	/**
	 * Must run on the UI thread; the hasGooglePhotos check keeps a second source from being added
	 * when the flow is run again.
	 */
	private fun addGooglePhotosStreamSource() {
		checkUIThread()
		val list = StreamSource.SList.load(getActivity()!!)
		if (!list.hasGooglePhotos()) {
			list.sources.add(StreamSource.googlePhotos(GooglePhotoManager.credential.selectedAccountName))
			list.save(getActivity()!!)
			(getActivity() as MainActivity).updateStreamList()
		}
	}

	private fun chooseAccount() {
		startActivityForResult(GooglePhotoManager.credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER)
	}

	private fun tryConnect() {
		val dialog = ProgressDialog.show(getActivity(), null, "Connecting to Google Photos, please wait", true)
		// Built with handleRecoverableAuthErrors off; onTestConnectionResult starts the consent
		// activity itself when a UserRecoverableAuthIOException comes back.
		val fs: IFileSystem = GooglePhotosFileSystem(GooglePhotoManager.newRequestFactory(), handleRecoverableAuthErrors = false)
		thread {
			var t: Throwable? = null
			try {
				// Listing the root with an empty callback only tests the connection; any Throwable
				// is caught and passed to the UI thread.
				fs.list(null) {
				}
			} catch (e: Throwable) {
				log.error("Failed to connect to Google Photos on ${getDeviceName()}", e)
				t = e
			}

			// The dialog is dismissed whether or not the listing failed. A fragment that has left its
			// activity meanwhile (the screen turned, the activity finished) has no screen for either,
			// so the result is dropped.
			ui {
				if (!isAdded) return@ui
				dialog.dismiss()
				onTestConnectionResult(t)
			}
		}
	}

	/**
	 * No error adds the stream source, a recoverable auth error opens the consent screen under
	 * REQUEST_AUTHORIZATION, and any other error shows a dialog with that error.
	 */
	internal fun onTestConnectionResult(t: Throwable?) {
		if (t == null) {
			addGooglePhotosStreamSource()
		} else if (t is UserRecoverableAuthIOException) {
			startActivityForResult(t.intent, REQUEST_AUTHORIZATION)
		} else {
			DialogUtils(activity!!).showErrorDialog("Unfortunately, Google Photos is not supported on your ${getDeviceName()}: $t")
		}
	}

	companion object {
		internal val log = LoggerFactory.getLogger(GoogleAuth2::class.java)

		/** Request code for the Google Play Services error dialog.  */
		internal const val REQUEST_GOOGLE_PLAY_SERVICES = 0
		/** Request code for the auth activity.  */
		private const val REQUEST_AUTHORIZATION = 1
		/** Request code for the account picker activity.  */
		private const val REQUEST_ACCOUNT_PICKER = 2

		val settings: SharedPreferences get() = App.get().getSharedPreferences("GOOGLE_PHOTOS", Context.MODE_PRIVATE)

		val PREF_ACCOUNT_NAME = "accountName"

		/**
		 * An existing fragment with the tag is reused and started at once. A new one is created
		 * with the flag set, so authentication begins in its onResume after it is added;
		 * commitAllowingStateLoss lets the add go through even after the activity state is saved.
		 */
		fun startAuthentication(activity: MainActivity) {
			var auth = activity.supportFragmentManager.findFragmentByTag("google-auth-fragment-photos") as GoogleAuth2?
			if (auth == null) {
				auth = GoogleAuth2(true)
				activity.supportFragmentManager.beginTransaction().add(auth, "google-auth-fragment-photos").commitAllowingStateLoss()
			} else {
				auth.startAuthentication()
			}
		}
	}
}
