/*
 * Full-screen activity that hosts a file-system browser for the StreamSource that launch() puts
 * into the "source" extra. The activity finishes when the browser reports an added root or asks to
 * close. Back first tries goUp() and only leaves the activity when that returns false.
 */
package sk.quabevan.photoframe.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import org.jetbrains.anko.setContentView
import sk.quabevan.photoframe.stream.StreamSource

class BrowseFSActivity : AppCompatActivity() {

	companion object {
		@JvmStatic
		fun launch(context: Activity, source: StreamSource) {
			val intent = Intent(context, BrowseFSActivity::class.java)
			intent.putExtra("source", source)
			context.startActivity(intent)
		}
	}

	private val ui = BrowseFSActivityUI()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		ui.setContentView(this)
		val browser = ui.browser

		// Starting this activity without the extra fails here, so launch() is the way to open it.
		browser.source = intent.getSerializableExtra("source") as StreamSource?
				?: throw IllegalStateException("Intent $intent lacks StreamSource extra source")

		ui.browser.listener = object : Browser.Listener {
			override fun onRootAdded() {
				finish()
			}

			override fun onBrowserClose() {
				finish()
			}
		}

		supportActionBar!!.hide()
	}

	override fun onBackPressed() {
		if (!ui.browser.goUp()) {
			super.onBackPressed()
		}
	}
}
