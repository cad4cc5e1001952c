/*
 * The activity takes a pasted link to a public iCloud shared album and parses it into a client to
 * get the album id. It stores that id as the URL of a new ICloud stream source, then tests the
 * share by listing its root in the background under a progress dialog. The result is handed back
 * to the UI thread. On success the source is appended to the saved source list and the activity
 * finishes with RESULT_OK; on failure an error dialog is shown and nothing is saved.
 */
package sk.quabevan.photoframe.fsimpl.icloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.support.v7.app.AppCompatActivity
import android.widget.EditText

import com.gitlab.mvysny.icloudphotopublicshare.ICloudClient

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.asyncWithDialog
import sk.quabevan.photoframe.util.android.toDisplayableString
import sk.quabevan.photoframe.util.android.ui

class AddICloudShareActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.add_icloud_share)
		supportActionBar!!.hide()
		findViewById<View>(R.id.connect).setOnClickListener {
			// Trimming first means an entry of only whitespace is caught by the blank check below.
			val publicSharedFolderLink: String = findViewById<EditText>(R.id.publicSharedFolderLink).text.toString().trim()
			if (publicSharedFolderLink.isBlank()) {
				DialogUtils(this).showErrorDialog("Please enter the link to the publicly shared folder")
			} else {
				connectTo(publicSharedFolderLink)
			}
		}
	}

	private fun connectTo(publicSharedFolderLink: String) {
		// A link that cannot be parsed is logged and shown in an error dialog, and the early
		// return means no source is created.
		val client: ICloudClient = try {
			ICloudClient.parseURL(publicSharedFolderLink)
		} catch (ex: Exception) {
			log.error("Failed to parse URL $publicSharedFolderLink", ex)
			DialogUtils(this).showErrorDialog("Failed to parse $publicSharedFolderLink: ${ex.message}")
			return
		}

		val src = StreamSource.create("iCloud Public Share", StreamSource.Type.ICloud)
		// The stored URL is the parsed album id, not the link the user typed.
		src.url = client.albumId
		connectTo(src)
	}

	private fun connectTo(src: StreamSource) {
		log.info("Attempting connect to $src")
		val system = StreamSource.Type.ICloud.newFileSystem(src, this)
		asyncWithDialog("Connecting to the iCloud share, please wait") {
			// Any Throwable is caught and kept as a value instead of being rethrown, so the UI
			// step below can report it.
			val t: Throwable? = try {
				log.info("Probing root directory")
				// Listing the root directory (null) is the connection test; the callback for
				// intermediate results does nothing.
				val f = system.list(null) { }
				log.info("Success, returned ${f.size} files")
				null
			} catch (ex: Throwable) {
				log.error("Failed to connect to the ICloud server ${src.url}", ex)
				ex
			}
			// The result is handled on the UI thread because it shows dialogs and finishes the
			// activity.
			ui {
				onTestConnectionResult(t, src)
			}
		}
	}

	internal fun onTestConnectionResult(t: Throwable?, src: StreamSource) {
		if (t != null) {
			DialogUtils(this).showErrorDialog("Failed to connect to ${src.url}: ${t.toDisplayableString()}")
		} else {
			// The saved list is loaded, extended and written back in this order, so the new source
			// is appended to whatever was stored before.
			val list = StreamSource.SList.load(this)
			list.sources.add(src)
			list.save(this)
			setResult(Activity.RESULT_OK)
			finish()
		}
	}

	companion object {
		val log = LoggerFactory.getLogger(AddICloudShareActivity::class.java)
		fun launch(activity: Activity) {
			val intent = Intent(activity, AddICloudShareActivity::class.java)
			activity.startActivity(intent)
		}
	}
}
