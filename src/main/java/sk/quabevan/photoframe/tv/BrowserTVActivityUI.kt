/*
 * Builds a vertical layout holding one JavaScript-enabled WebView, exposed through the lateinit
 * webView field once createView has run. Load errors are logged and shown as a toast. Link clicks
 * are routed by shouldOverrideUrlLoading. An http(s) link that this app cannot handle stays in the
 * WebView. Anything else goes to Android as an ACTION_VIEW intent, with a toast if no activity
 * accepts it.
 */
package sk.quabevan.photoframe.tv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.adjustForOverscan
import sk.quabevan.photoframe.util.android.activity

class BrowserTVActivityUI : AnkoComponent<Activity> {
    override fun createView(ui: AnkoContext<Activity>): View = with(ui) {
        verticalLayout {
            webView = webView {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                        log.error("$errorCode: $description: $failingUrl")
                        val toast = Toast.makeText(ui.ctx, "Oh no! $description", Toast.LENGTH_SHORT)
                        toast.show()
                        toast.show()
                    }

                    override fun shouldOverrideUrlLoading(view: WebView, url: String) : Boolean {
                        // The prefix "http" matches both http and https. For example, for an https
                        // page that resolves to no activity of this app, the check is false, false
                        // is returned, and the WebView loads the page itself.
                        if (url.startsWith("http")) {
                            // a regular web page which is not handled by this app:
                            // return false to let the webview load it in this activity
                            if(!(this@webView.activity).canThisAppHandleIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
                                return false
                            }
                        }

                        // otherwise let Android handle the link (for example by opening an app store)
                        // instead of loading it in the webview
                        log.info("Intercepting $url")
                        // Reached for non-http schemes and for http links that this app resolves
                        // itself. Returning true below keeps the WebView from loading the URL even
                        // when starting the activity fails.
                        try {
                            this@webView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            log.error("Android failed to VIEW url $url", e)
                            Toast.makeText(ui.ctx, "Error: Android does not know how to navigate to $url", Toast.LENGTH_SHORT).show()
                        }
                        return true
                    }
                }
                webChromeClient = object : WebChromeClient() {
                }
            }.lparams(width = matchParent, height = matchParent) {
                adjustForOverscan()
            }
        }
    }

    lateinit var webView: WebView

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(BrowserTVActivityUI::class.java)
    }
}
