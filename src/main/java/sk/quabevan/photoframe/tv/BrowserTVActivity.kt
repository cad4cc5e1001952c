/*
 * Shows a URL in a full-screen WebView. launch() accepts only http or https URLs and passes the
 * URL as the intent data. onCreate loads that data string into the WebView built by
 * BrowserTVActivityUI.
 */
package sk.quabevan.photoframe.tv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import org.jetbrains.anko.setContentView

class BrowserTVActivity : Activity() {
    private val ui = BrowserTVActivityUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)

        val webView = ui.webView
        // The !! throws if the activity is started without intent data; launch() always sets it.
        webView.loadUrl(intent.dataString!!)
    }

    companion object {
        fun launch(ctx: Activity, url: String) {
            require(url.startsWith("http://") || url.startsWith("https://"))

            val intent = Intent(ctx, BrowserTVActivity::class.java)
            intent.data = Uri.parse(url)
            ctx.startActivity(intent)
        }
    }
}
